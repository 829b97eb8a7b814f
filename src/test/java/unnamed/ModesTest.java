/*
 * Enters races directly rather than through the menus, then drives the mine race and the death
 * chase with their fork, gear and knockout rules. race sets track, mode, AI slots and phase 2 at
 * progress 0, fills bonusCounts[0] up to the required count, and loads through RaceTest.load.
 * Track 1 gives stageId 0, the mine race, and track 0 gives stageId 1, the death chase. Positions
 * are fixed point with 20 fraction bits, so 1L << 20 is one unit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Mine race, death chase and in-race tips, with the fork, shift and chase-loss branches. */
@RunWith(FreshGame.class)
public class ModesTest {

  /** From the main menu straight into a loaded race on the track, the paywall paid. */
  static GameWorld race(int track, int mode) throws Exception {
    Harness.start();
    // A count equal to the required one is the paid state, so no payment screen stops the race.
    MainCanvas.gameData.bonusCounts[0] = Config2.requiredCount[0];
    MainCanvas.gameData.currentTrack = track;
    MainCanvas.gameMode = mode;
    for (int i = 0; i < CarConfig.aiCarIds[track].length; i++) {
      MainCanvas.levelSlots[i + 1] = CarConfig.aiCarIds[track][i];
    }
    MainCanvas.levelSlots[0] = 0;
    // RaceTest.load expects phase 2 and a progress of 0 or 10; slot 0 is the player's car 0.
    MainCanvas.phase = 2;
    MainCanvas.loadProgress = 0;
    return RaceTest.load();
  }

  /**
   * Accepts any Number field (Byte, Integer, Long) and truncates it to int.
   */
  static int get(Object o, String name) throws Exception {
    return ((Number) Harness.field(o, name)).intValue();
  }

  static void set(Object o, String name, int v) throws Exception {
    // Only fields declared in the object's own class are reached, not inherited ones.
    java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.setInt(o, v);
  }

  /** The race is paused under the stage's tip n, which FIRE or RSK closes. */
  static void tip(GameWorld w, int n, int closeKey) throws Exception {
    assertTrue(GameWorld.paused);
    assertEquals(1, MainCanvas.subState);
    assertEquals(n, get(w.popup, "tipIndex"));
    Harness.press(closeKey);
  }

  /** Moves the player just behind the opponent and paints the bump, as a new contact. */
  static void bump(GameWorld w, Car c, int i) throws Exception {
    ((boolean[]) Harness.field(w, "touching"))[i] = false;
    // Same lap and lane, 30 units behind the opponent, after clearing touching[i], so the paint
    // counts a new contact.
    w.player.lapsDone = c.lapsDone;
    w.player.trackPos = c.trackPos - (30L << 20);
    w.player.lateral = c.lateral;
    Harness.paint(1);
  }

  @Test
  public void mineRaceShiftsOnGreenAndTakesForksWithTheKeyShown() throws Exception {
    GameWorld w = race(1, 0);
    assertEquals(0, MainCanvas.stageId);
    Harness.paint(1);
    tip(w, 3, Harness.FIRE);
    // The stage opens with two tips, 3 and 4; either key closes one, and the race runs again after
    // the second.
    tip(w, 4, Harness.RSK);
    assertFalse(GameWorld.paused);
    assertEquals(-1, MainCanvas.subState);
    RaceTest.start(w);
    Car car = w.player;
    Harness.press(Harness.LEFT, 20);
    // Twenty frames of LEFT leave lateral at 0, so the mine race does not steer.
    assertEquals(0L, car.lateral);
    Harness.press(Harness.UP);
    assertEquals(1, get(w, "gear"));
    // The loop stops once speed reaches 9/50 of top speed, for example 18 of 100, and the check
    // after it requires at most 20 while in gear 1.
    for (int i = 0; i < 500 && car.speed * 10 < car.topSpeed * 9 / 5; i++) {
      Harness.paint(1);
    }
    assertTrue(car.speed <= car.topSpeed / 5);
    Harness.press(Harness.UP);
    assertEquals(2, get(w, "gear"));
    assertEquals(1, get(w, "shifts"));
    // The forks here sit at the track's quarter marks, and 600 units before a mark the key to
    // press is shown.
    long quarter = ((Track) Harness.field(w, "track")).length / 4;
    car.trackPos = quarter - (600L << 20);
    Harness.paint(1);
    int key = get(w, "forkKey");
    assertTrue(key >= 0 && key < 5);
    // forkKey indexes "01379", and each character's code is also its key code.
    Harness.press("01379".charAt(key));
    car.trackPos = quarter + (1L << 20);
    Harness.paint(2);
    assertEquals(1, get(w, "forkHits"));
    assertTrue(get(w, "flipTime") <= 0);
    car.trackPos = 2 * quarter - (600L << 20);
    Harness.paint(1);
    key = get(w, "forkKey");
    // The next index mod 5 is always a wrong key; it flips the car, stops it and drops it to gear
    // 1.
    Harness.press("01379".charAt((key + 1) % 5));
    assertTrue(get(w, "flipTime") > 0);
    assertEquals(0L, car.speed);
    assertEquals(1, get(w, "gear"));
    set(w, "flipTime", 0);
    // Passing the third quarter with no key pressed also flips the car and adds no hit.
    car.trackPos = 3 * quarter - (1L << 20);
    car.speed = 20L << 20;
    Harness.paint(5);
    assertTrue(get(w, "flipTime") > 0);
    assertEquals(1, get(w, "forkHits"));
    set(w, "fork", 6);
    set(w, "flipTime", 0);
    RaceTest.nearTheLine(w, car);
    car.speed = 20L << 20;
    RaceTest.result();
    assertTrue(MainCanvas.newBest);
  }

  @Test
  public void deathChaseIsWonByKnockingEveryOpponentOut() throws Exception {
    GameWorld w = race(0, 0);
    // Track 0 opens with tips 5 and 6 before the countdown.
    assertEquals(1, MainCanvas.stageId);
    Harness.paint(1);
    tip(w, 5, Harness.FIRE);
    tip(w, 6, Harness.FIRE);
    RaceTest.start(w);
    Car[] cars = (Car[]) Harness.field(w, "cars");
    for (int i = 1; i < cars.length; i++) {
      assertEquals(100, cars[i].gaugePercent);
      for (int hit = 1; hit <= 4; hit++) {
        bump(w, cars[i], i);
        // Each bump takes 25: the gauge reads 75, 50, 25, 0, critical from the third hit and out
        // on the fourth, and the player finishes only when the last opponent is out.
        assertEquals(100 - 25 * hit, cars[i].gaugePercent);
        assertEquals(hit >= 3, cars[i].gaugeCritical);
        assertEquals(hit == 4, cars[i].done);
        assertEquals(hit == 4 && i == cars.length - 1, w.player.done);
      }
    }
    RaceTest.result();
    assertTrue(MainCanvas.newBest);
    // Each knocked-out opponent adds rewards[1] to scores[1].
    assertEquals((cars.length - 1) * GameWorld.rewards[1], MainCanvas.scores[1]);
  }

  @Test
  public void deathChaseReachingTheFinishWithAnOpponentLeftIsLost() throws Exception {
    // Mode 1 with one opponent out and the others left, so reaching the line loses and pays one
    // reward.
    GameWorld w = race(0, 1);
    RaceTest.start(w);
    Car[] cars = (Car[]) Harness.field(w, "cars");
    for (int hit = 0; hit < 4; hit++) {
      bump(w, cars[1], 1);
    }
    assertTrue(cars[1].done);
    assertFalse(w.player.done);
    RaceTest.nearTheLine(w, w.player);
    RaceTest.result();
    assertFalse(MainCanvas.newBest);
    assertEquals(GameWorld.rewards[1], MainCanvas.scores[1]);
  }
}
