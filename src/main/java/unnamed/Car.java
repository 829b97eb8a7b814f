package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One racer: the player (kind 0) or an AI opponent (kind 1), moving along the Track. Positions are
 * 20-bit fixed world units (one unit is about 7 cm), speeds fixed km/h.
 */
public final class Car {
   public static int[] aiSkills;
   public int kind;
   /** Heading (unit x, z) and camera eye; Grid reads both from the player. */
   public FixedVec3 heading = new FixedVec3();
   public FixedVec3 eye = new FixedVec3();
   public int lane;
   public long speed;
   public long roadPos;
   public long trackPos;
   /** Nitro level burning, 0 when none. */
   public int nitroLevel;
   public boolean done;
   /** Laps completed. */
   public int lapsDone;
   /** The sprite, placed at spritePos (the car's world point) when Grid queues the car. */
   public ModelInstance[] sprites;
   public FixedVec3 spritePos = new FixedVec3();
   /** Death chase: the opponent's gauge, falling a quarter a hit; critical at a quarter or less. */
   public int gaugePercent = 100;
   public boolean gaugeCritical;
   public boolean busy;
   /** Offset from the centre line, right positive; the lane an AI steers to. */
   public long lateral;
   public long laneTarget;
   public long topSpeed;
   /** km/h gained per second. */
   public long accel;

   /** Reads the car's .cfg: speed (km/h), accel (km/h per second), model (sprite model name). */
   public Car(String cfgPath, int kind, long trackPos, long lateral, Grid grid, Track track) {
      Config cfg = new Config(cfgPath);
      this.kind = kind;
      this.trackPos = trackPos;
      this.lateral = this.laneTarget = lateral;
      // Shifted into 20-bit fixed point; a missing key reads 0, which leaves a car with no top
      // speed or no acceleration.
      this.topSpeed = (long)cfg.getInt("speed") << 20;
      this.accel = (long)cfg.getInt("accel") << 20;
      this.sprites = new ModelInstance[]{new ModelInstance(new Model(cfg.getString("model")), trackPos, grid, this.spritePos, track)};
   }

   /**
    * Speeds up toward target with accel (or slows with brake, km/h per second) and moves on for dt
    * ms; fixed km/h times ms over 250 gives fixed units. Passing the line counts a lap.
    */
   public final void move(Grid grid, long target, long brake, int dt) {
      if (this.speed < target) {
         // Clamped to target so one step never overshoots it: accel 10 km/h per second over 50 ms
         // adds half a km/h.
         this.speed = Math.min(target, this.speed + this.accel * dt / 1000L);
      } else {
         this.speed = Math.max(target, this.speed - brake * dt / 1000L);
      }

      // km/h times ms over 250 gives units of about 7 cm: 100 km/h for 250 ms moves 100 units,
      // about 7 m.
      this.trackPos += this.speed * dt / 250L;
      // Only one lap is taken off per call, so one step must be shorter than the track.
      if (this.trackPos >= grid.track.length) {
         this.trackPos -= grid.track.length;
         ++this.lapsDone;
      }

   }

   /** Distance covered since the start, laps included. */
   public final long distance(Track track) {
      return this.lapsDone * track.length + this.trackPos;
   }

   public final void draw(Graphics g, long camPos, long playerSpeed, Grid grid) {
      // Adding the length before the modulo keeps the distance ahead of the camera positive when
      // the car is past the line and the camera is not.
      this.sprites[0].draw(g, camPos, (this.trackPos - camPos + grid.track.length) % grid.track.length - Grid.camBack, this);
   }

   public final void drawNear(Graphics g, Grid grid) {
      this.sprites[0].draw(g, this.roadPos, 0L, null);
   }

   public final void destroy() {
      this.sprites = null;
   }
}
