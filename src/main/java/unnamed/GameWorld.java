package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race controller: builds the race over ten load steps, then each frame drives the cars,
 * paints the world and the HUD, and at the end fills in the result. Times are ms, speeds fixed
 * km/h, lengths fixed world units (1048576 = 1.0).
 */
public final class GameWorld {
   /**
    * Base AI top speed, scaled per car by its Car.aiSkills percentage.
    */
   public static long aiSpeed;
   public static long timeLimit;
   public static boolean paused;
   public static boolean introPlaying;
   public static long raceTime;
   /** Money per overtake, knock-out, nitro use and second of drift, then the record-break bonus. */
   public static int[] rewards = new int[]{100, 300, 50, 10, 500};
   /** Money each award (AwardsScreen's list) pays once, when it is first earned. */
   public static int[] awardRewards = new int[]{3000, 500, 1000, 500, 300, 2000, 500, 1000, 300, 500, 200, 200, 500, 800, 800, 800, 1000, 800, 1500};
   /** TipScreen2 tips shown at the start of a race in each stage: mine, death chase, race. */
   private static final int[][] TIPS = new int[][]{{3, 4}, {5, 6}, {7, 6}};
   /** Mine fork keys 0, 1, 3, 7, 9 (their held bits and names). */
   private static final int[] FORK_KEYS = new int[]{1, 2, 8, 128, 512};
   private static final String FORK_NAMES = "01379";
   public boolean exitRequested;
   public boolean controlsEnabled;
   public Car player;
   /** A tip that pauses the race once popupTimer frames have passed, until it is closed. */
   public TipScreen2 popup;
   public int popupTimer;
   private int tip;
   private Grid grid;
   private Track track;
   private Car[] cars;
   private int laps;
   private int rank = 1;
   private boolean[] ahead;
   private int overtakes;
   private int nitroUses;
   private int driftTime;
   private int knockOuts;
   private boolean[] touching;
   private boolean braked;
   private int finishSpeed = -1;
   /** Mine: the gear (1..5, each a fifth of the top speed) and the shifts made on a green dial. */
   private int gear = 1;
   private int shifts;
   /** Mine: forks passed (three a lap), the key shown for the next (-1 none yet, 5 answered), forks taken right, ms left of a flip. */
   private int fork;
   private int forkKey = -1;
   private int forkHits;
   private int flipTime;
   /** Mine: where the automatic steering takes the car (beside a car just ahead, else the middle). */
   private long autoLane;
   /** Nitro charged in fixed levels (at most 3.0), and the ms left of the burst. */
   private long nitro = 1048576L;
   private int burnTime;
   private int held;
   private long camLateral;
   private long clock;
   private long lastTime;
   private int endTime;
   private boolean won;
   private Font font = Font.getFont(0, 1, 8);
   private Font bigFont = Font.getFont(0, 1, 16);

   /** Clears what a race left behind, so a restarted race ticks from the start. */
   public GameWorld() {
      // These are static and outlive a race, so each new race resets them.
      paused = false;
      introPlaying = true;
      raceTime = 0L;
   }

   public static void setPaused(boolean p) {
      paused = p;
   }

   public final void loadStep(LevelLoader loader, int progress) {
      Config meta = loader.trackConfig;
      switch(progress) {
      // Steps must run in order: 30 and 40 need grid and track, and 60 needs the cars. Other
      // progress values do nothing here.
      case 10:
         this.grid = new Grid();
         this.grid.init();
         this.track = new Track(meta);
         break;
      case 20:
         new LevelLoader2().load(loader.data);
         break;
      case 30:
         this.laps = loader.raceParams[0];
         this.cars = new Car[loader.carFiles.length];
         this.ahead = new boolean[this.cars.length];
         this.touching = new boolean[this.cars.length];
         this.player = this.cars[0] = new Car(loader.carFiles[0], 0, 0L, 0L, this.grid, this.track);
         CarConfig data = MainCanvas.gameData;
         int id = MainCanvas.levelSlots[0];
         // upgrades raise top speed (stat 0) and acceleration (stat 1) by their share of the base
         this.player.topSpeed = this.player.topSpeed * data.carStats[id][0] / data.carBaseStats[id][0];
         this.player.accel = this.player.accel * data.carStats[id][1] / data.carBaseStats[id][1];
         break;
      case 40:
         // AI car n starts n * 600 units ahead in lane r (0..4 across the road), at aiSpeed times
         // its skill percentage
         int[] w = loader.raceParams;
         for(int i = 1; i < this.cars.length; ++i) {
            int k = 3 * i - 1;
            // raceParams holds the laps, then three per AI car from index 2 (distance in 600-unit
            // steps, skill index, lane). Lane r sits at (r - 2) / 3 of the half-width: -2/3, -1/3,
            // 0, 1/3, 2/3.
            Car car = this.cars[i] = new Car(loader.carFiles[i], 1, (long)w[k] * 600L << 20, (w[k + 2] - 2) * this.track.spanLength * 10L / 3L, this.grid, this.track);
            car.topSpeed = aiSpeed * Car.aiSkills[w[k + 1]] / 100L;
         }
         break;
      case 50:
         String bg = meta.getString("bg");
         // The bgY array sets the layer count; images are loaded as bg + "0", bg + "1", and so on.
         Grid.layerY = meta.getIntArray("bgY");
         Grid.layerSpeeds = meta.getIntArray("bgSpeed");
         Grid.bgImages = new Image[Grid.layerY.length];
         for(int i = 0; i < Grid.bgImages.length; ++i) {
            Grid.loadBgImage(bg + i, i);
         }

         // road and scenery are queued from the start line on
         Grid.spawnPos = 0L;
         break;
      case 60:
         this.grid.start(this.track, this.cars, meta, new Labels(this.laps - 1));
         // the stage's first tip pauses the race on its first frame
         this.popup = new TipScreen2(TIPS[MainCanvas.stageId][0]);
      }

   }

   public final void tick(Graphics g, int keys) {
      long now = System.currentTimeMillis();
      // real time since the last frame, kept to 10..100 ms so a stall or a fast run stays in step
      int dt = (int)Math.max(10L, Math.min(100L, now - this.lastTime));
      this.lastTime = now;
      // While paused, only painting and the popup run; the clock, race time and cars stand still.
      if (paused) {
         this.grid.paint(g);
         this.popup.draw(g, keys);
         if (this.popup.finished) {
            // the stage's second tip follows the first
            this.popup = ++this.tip < 2 ? new TipScreen2(TIPS[MainCanvas.stageId][this.tip]) : null;
            if (this.popup == null) {
               setPaused(false);
               MainCanvas.subState = -1;
            }
         }
         return;
      }

      if (this.popup != null && this.popup.finished) {
         this.popup = null;
      }

      // popupTimer counts frames, not ms.
      if (this.popup != null && --this.popupTimer < 0) {
         setPaused(true);
         MainCanvas.subState = 1;
      }

      this.clock += dt;
      // The first 3 s are the countdown: no driving and no race time.
      introPlaying = this.clock < 3000L;
      this.controlsEnabled = !introPlaying && !this.player.done;
      if (this.controlsEnabled) {
         // Capped at timeLimit so the >= check in drive fires exactly at the limit.
         raceTime = Math.min(timeLimit, raceTime + dt);
      }

      if (!introPlaying) {
         this.drive(keys, dt);
      }

      Car p = this.player;
      // The camera point behind the player, wrapped: trackPos 100 with camBack 300 gives length -
      // 200.
      long road = (p.trackPos - Grid.camBack + this.track.length) % this.track.length;
      // the camera crossing the line starts the lap's scenery again
      if (road < p.roadPos) {
         Grid.resetRoad(0);
      }

      p.roadPos = road;
      p.heading.copyFrom(this.grid.directionAt(p.roadPos));
      // The camera closes a quarter of the lateral gap each frame.
      this.camLateral += (p.lateral - this.camLateral) / 4L;
      p.eye.copyFrom(this.grid.pointBeside(p.roadPos, this.camLateral, Grid.camHeight, 0L));
      p.lane = this.track.indexOf(p.roadPos, p.lane);
      for(int i = 0; i < this.cars.length; ++i) {
         this.cars[i].spritePos.copyFrom(this.grid.pointBeside(this.cars[i].trackPos, this.cars[i].lateral));
      }

      this.grid.paint(g);
      this.drawHud(g);
      // endTime grows only once the player is done; the result opens 2 s later.
      if (p.done && (this.endTime += dt) > 2000) {
         this.finish();
      }

   }

   private void drive(int keys, int dt) {
      Car p = this.player;
      CarConfig data = MainCanvas.gameData;
      int id = MainCanvas.levelSlots[0];
      // edge is the road's half-width.
      long edge = this.track.spanLength * 10L;
      // With controls off (after the finish), the car eases to half its top speed.
      long target = p.topSpeed / 2L;
      // 30 km/h per second in fixed point.
      long brake = 31457280L;
      boolean mine = MainCanvas.stageId == 0;
      if (this.controlsEnabled) {
         // Only keys not held last frame count as presses.
         int pressed = keys & ~this.held;
         this.held = keys;
         target = p.topSpeed;
         // nitro charges a level in 8 s, faster with the nitro upgrade (stat 3)
         this.nitro = Math.min(3145728L, this.nitro + 1048576L * dt / 8000L * data.carStats[id][3] / data.carBaseStats[id][3]);
         if ((pressed & 65536) != 0 && p.nitroLevel == 0 && this.nitro >= 1048576L) {
            // every charged level bursts at once: each adds a fifth of the top speed for 2 s
            p.nitroLevel = (int)(this.nitro >> 20);
            this.nitro -= (long)p.nitroLevel << 20;
            // Also an instant 10 km/h per level: 2 levels give +20 km/h now and +40% on the target
            // below.
            p.speed += (long)p.nitroLevel * 10L << 20;
            this.burnTime = 2000;
            ++this.nitroUses;
         }

         // steering covers the road's half-width in about a second; a bend pushes the car outward
         // with speed, less with better tyres (stat 2)
         FixedVec3 h = this.grid.directionAt(p.trackPos);
         long hx = h.x;
         long hz = h.z;
         // 200 units ahead. bend is the cross product of the two headings: its sign gives the turn
         // direction and its size the sine of the angle.
         h = this.grid.directionAt(p.trackPos + 209715200L);
         // the mine steers by itself (no keys, no push out of bends)
         long bend = mine ? 0L : hx * h.z - hz * h.x >> 20;
         long kmh = p.speed >> 20;
         int steer = mine ? 0 : ((keys & 32768) != 0 ? 1 : 0) - ((keys & 16384) != 0 ? 1 : 0);
         // The half-width per second holds at 50 km/h; at 150 km/h the car steers twice as fast.
         p.lateral += (steer * edge / 100L * (50L + kmh) - bend * kmh / 25L * (edge >> 20) * data.carBaseStats[id][2] / data.carStats[id][2]) * dt / 1000L;
         if (mine) {
            // Closes dt / 500 of the gap to autoLane: a tenth at 50 ms.
            p.lateral += (this.autoLane - p.lateral) * dt / 500L;
         }
         // At most 40 units beyond either edge.
         p.lateral = Math.max(-edge - 41943040L, Math.min(edge + 41943040L, p.lateral));
         // steering into a bend above 60 km/h is a drift
         if (steer * bend > 104857L && kmh > 60L) {
            this.driftTime += dt;
         }

         if ((keys & 8192) != 0) {
            target = 0L;
            brake = 125829120L;
            this.braked = true;
         }

         // mine: UP shifts up only while the dial is green; forks lie at each quarter of the lap,
         // and the key shown 700 units before one must be pressed before it, or the car flips
         if (mine && (pressed & 4096) != 0 && this.dialGreen()) {
            ++this.gear;
            ++this.shifts;
         }

         if (mine) {
            // Fork n lies n / 3 laps plus (n % 3 + 1) quarter laps from the start: fork 4 is 1.5
            // laps.
            long d = this.fork / 3 * this.track.length + (this.fork % 3 + 1) * this.track.length / 4L - p.distance(this.track);
            if (this.forkKey < 0 && d < 734003200L) {
               this.forkKey = FixedMath.randomInt(5);
            }

            boolean flip = false;
            // 651 is the five fork bits together, so other keys neither answer nor flip. A wrong
            // key flips at once, and forkKey 5 ignores later presses.
            if (this.forkKey >= 0 && this.forkKey < 5 && (pressed & 651) != 0) {
               flip = (pressed & FORK_KEYS[this.forkKey]) == 0;
               this.forkHits += flip ? 0 : 1;
               this.forkKey = 5;
            }

            if (d <= 0L) {
               // Reaching the fork unanswered also flips.
               flip |= this.forkKey < 5;
               this.forkKey = -1;
               ++this.fork;
            }

            if (flip) {
               // a flipped car stands for 2 s and starts again in first gear
               this.flipTime = 2000;
               p.speed = 0L;
               this.gear = 1;
            }
         }
      }

      if (mine) {
         // Gear g caps the target at g / 5 of the top speed; a flip holds it at 0.
         target = this.flipTime > 0 ? 0L : target * this.gear / 5L;
         this.flipTime -= dt;
      }

      // The burst ends when burnTime crosses 0, which also allows the next burst.
      if (this.burnTime > 0 && (this.burnTime -= dt) <= 0) {
         p.nitroLevel = 0;
      }

      // Each level adds a fifth: 3 levels give 160% of the target.
      target += target * p.nitroLevel / 5L;
      // off the road the car slows to half speed
      if (Math.abs(p.lateral) > edge) {
         target /= 2L;
      }

      p.move(this.grid, target, brake, dt);
      int r = 1;
      this.autoLane = 0L;
      for(int i = 1; i < this.cars.length; ++i) {
         Car c = this.cars[i];
         // AI cars change lane at up to 100 units per second.
         long step = 104857600L * dt / 1000L;
         c.lateral += Math.max(-step, Math.min(step, c.laneTarget - c.lateral));
         // a knocked-out car rolls to a stop off the road and is out of the race
         c.move(this.grid, c.done ? 0L : c.topSpeed, 31457280L, dt);
         if (c.done) {
            continue;
         }

         // Positive when the player is ahead.
         long d = p.distance(this.track) - c.distance(this.track);
         long side = p.lateral - c.lateral;
         // mine: the automatic steering passes a car just ahead on its far side
         if (mine && d < 0L && d > -314572800L) {
            this.autoLane = (c.lateral > 0L ? -edge : edge) * 2L / 3L;
         }

         // the player just ahead in its lane: the AI moves over to the other side of the road
         if (d > 0L && d < 314572800L && Math.abs(side) < 31457280L) {
            c.laneTarget = (p.lateral > 0L ? -edge : edge) * 2L / 3L;
         }

         // a bump holds the car behind below the one in front and pushes the player aside
         boolean touch = Math.abs(d) < 62914560L && Math.abs(side) < 31457280L;
         if (touch) {
            (d > 0L ? c : p).speed = Math.min((d > 0L ? c : p).speed, (d > 0L ? p : c).speed * 9L / 10L);
            // The player is pushed 2 units a frame away from the other car.
            p.lateral += side > 0L ? 2097152L : -2097152L;
            // death chase: each bump takes a quarter of the opponent's gauge; at none it is knocked
            // out, thrown off the road on the far side
            if (MainCanvas.stageId == 1 && !this.touching[i]) {
               c.gaugeCritical = (c.gaugePercent -= 25) <= 25;
               if (c.gaugePercent <= 0) {
                  c.done = true;
                  c.laneTarget = side > 0L ? -edge - 62914560L : edge + 62914560L;
                  ++this.knockOuts;
               }
            }
         }

         this.touching[i] = touch;

         // an overtake counts once the player leads by a car length, and again only after
         // falling a car length behind
         if (d > 62914560L && !this.ahead[i]) {
            this.ahead[i] = true;
            ++this.overtakes;
         } else if (d < -62914560L) {
            this.ahead[i] = false;
         }

         // Knocked-out cars were skipped above, so they never count against the rank.
         if (d < 0L) {
            ++r;
         }
      }

      this.rank = r;
      // race: finish first; mine: reach the finish in time; death chase: knock every opponent out
      // before the finish, in time
      boolean out = this.knockOuts == this.cars.length - 1;
      if (!p.done && (p.lapsDone >= this.laps || raceTime >= timeLimit || MainCanvas.stageId == 1 && out)) {
         p.done = p.busy = true;
         // -1 unless the laps were completed; read by award 1 (exactly 43 km/h).
         this.finishSpeed = p.lapsDone >= this.laps ? (int)(p.speed >> 20) : -1;
         this.won = MainCanvas.stageId == 1 ? out : p.lapsDone >= this.laps && (mine || this.rank == 1);
      }

   }

   private void drawHud(Graphics g) {
      Car p = this.player;
      // The HUD is laid out for a fixed 176x208 screen.
      g.setClip(0, 0, 176, 208);
      g.setFont(this.font);
      // Capped so a finished race shows laps/laps.
      DrawUtil.drawColoredText(g, "第" + Math.min(p.lapsDone + 1, this.laps) + "/" + this.laps + "圈", 2, 2, 20, 0, 16777215);
      DrawUtil.drawColoredText(g, MainCanvas.formatTime((int)raceTime), 88, 2, 17, 0, 16776960);
      DrawUtil.drawColoredText(g, "第" + this.rank + "/" + this.cars.length + "名", 174, 2, 24, 0, 16777215);
      DrawUtil.drawColoredText(g, (p.speed >> 20) + "km/h", 174, 206, 40, 0, 16777215);
      // three nitro cells, the charging one filled in part
      for(int i = 0; i < 3; ++i) {
         g.setColor(41215);
         // Fill is (nitro - i) * 16 pixels, clamped to 0..16: nitro 1.5 fills cell 0, half of cell
         // 1, and none of cell 2.
         g.fillRect(4 + i * 18, 196, (int)Math.max(0L, Math.min(16L, this.nitro - ((long)i << 20) << 4 >> 20)), 8);
         g.setColor(16777215);
         g.drawRect(4 + i * 18, 196, 16, 8);
      }

      if (MainCanvas.stageId == 0) {
         // the gear dial: the needle sweeps the gear's speed range and turns green near its top
         long f = Math.min(1048576L, (p.speed << 20) / Math.max(1L, p.topSpeed * this.gear / 5L));
         // 3294198 is pi in fixed point: the needle runs from pi (left) at rest to 0 (right) at
         // the gear's top.
         long a = 3294198L * (1048576L - f) >> 20;
         g.setColor(this.dialGreen() ? 65280 : 16777215);
         g.drawArc(70, 186, 36, 36, 0, 180);
         // Screen y grows downward, so the sine is subtracted.
         g.drawLine(88, 204, 88 + (int)(FixedMath.cos(a) * 16L >> 20), 204 - (int)(FixedMath.sin(a) * 16L >> 20));
         DrawUtil.drawColoredText(g, String.valueOf(this.gear), 88, 206, 33, 0, 16777215);
         if (this.forkKey >= 0 && this.forkKey < 5) {
            g.setFont(this.bigFont);
            DrawUtil.drawColoredText(g, "按" + FORK_NAMES.charAt(this.forkKey) + "键", 88, 182, 33, 0, 16711680);
         }
      }

      // Counts 3, 2, 1 during the intro, then shows "GO!" for one second.
      String text = introPlaying ? String.valueOf(3L - this.clock / 1000L) : (p.done ? (raceTime < timeLimit ? "完成" : "时间到") : (this.flipTime > 0 ? "翻车!" : (this.clock < 4000L ? "GO!" : null)));
      if (text != null) {
         g.setFont(this.bigFont);
         DrawUtil.drawColoredText(g, text, 88, 70, 17, 0, 16750848);
      }

   }

   /** Fills in what changeState(13) and RaceResultScreen read, pays the race and opens the next track. */
   private void finish() {
      CarConfig data = MainCanvas.gameData;
      int[] s = MainCanvas.scores;
      MainCanvas.newBest = this.won;
      s[0] = this.overtakes * rewards[0];
      s[1] = this.knockOuts * rewards[1];
      s[2] = this.nitroUses * rewards[2];
      // Drift pays only whole seconds.
      s[3] = this.driftTime / 1000 * rewards[3];
      s[4] = 0;
      MainCanvas.totalScore = s[0] + s[1] + s[2] + s[3];
      // Money is capped at 999999; moneyEarned is not.
      data.money = Math.min(999999, data.money + MainCanvas.totalScore);
      data.moneyEarned += MainCanvas.totalScore;
      // a story win opens the next track on the city map
      if (this.won && MainCanvas.gameMode == 0 && data.currentTrack + 1 < data.trackUnlocked.length) {
         data.trackUnlocked[data.currentTrack + 1] = 1;
         ImageCache.setRecord("ff7_data", 3, data.trackUnlocked);
      }

      // the awards this race earned (AwardsScreen's list, by index); a story track k is stage k + 1
      int k = data.currentTrack;
      int st = MainCanvas.stageId;
      long t = raceTime;
      boolean story = this.won && MainCanvas.gameMode == 0;
      boolean mine = this.won && st == 0;
      // the result's total, with the record bonus changeState(13) adds to a story win
      int total = MainCanvas.totalScore + (story && t < data.trackRecords[k] ? rewards[4] : 0);
      boolean[] met = new boolean[]{story && k == 4, this.finishSpeed == 43, mine && t <= 105000L, story && k == 0 && t <= 80000L, st == 2 && this.nitroUses >= 3, true, data.moneyEarned > 5000, data.moneyEarned > 10000, this.overtakes >= 4, this.forkHits >= 4, this.shifts > 0, this.braked, total >= 1500, total >= 2000, story && k == 2 && t <= 100000L, st == 2 && this.nitroUses >= 6, mine && t <= 100000L, story && k == 1 && t <= 100000L, story && k == 4 && t <= 100000L};
      // every death chase cleared: the track after each is open (after the last, the story is done)
      for(int i = 0; i < data.trackCount; ++i) {
         // A death-chase track counts as cleared when the next track is open. For the last track,
         // award 0 must be earned now or already.
         if (data.trackModes[i] == 1 && (i + 1 < data.trackCount ? data.trackUnlocked[i + 1] == 0 : CarConfig.awardsEarned[0] == 0 && !met[0])) {
            met[5] = false;
         }
      }

      // a new award pays its value once
      for(int i = 0; i < met.length; ++i) {
         // awardsEarned is saved below, so each award pays only once.
         if (met[i] && CarConfig.awardsEarned[i] == 0) {
            CarConfig.awardsEarned[i] = 1;
            data.money = Math.min(999999, data.money + awardRewards[i]);
            data.moneyEarned += awardRewards[i];
         }
      }

      ImageCache.setRecord("ff7_data", 7, CarConfig.awardsEarned);
      ImageCache.saveInt("ff7_data", 14, data.moneyEarned);
      MainCanvas.changeState((byte)13);
   }

   /** Mine: the dial is green in the top tenth of a gear below the fifth. */
   private boolean dialGreen() {
      // Gear 2 turns green at 0.36 of top speed, 90% of its 0.4 cap.
      return this.gear < 5 && this.player.speed * 10L >= this.player.topSpeed * this.gear * 9L / 5L;
   }

   public final void destroy() {
      this.grid.destroy();
   }
}
