package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Story race, quick race with the time limit, the paywall, and Track's lap wrap. */
@RunWith(FreshGame.class)
public class RaceTest {

  /** Paints phase 2 from where it is (0 or 10) through the loading bar's ten steps and the tip, into the race. */
  static GameWorld load() throws Exception {
    assertEquals(2, MainCanvas.phase);
    // One paint per 10% step; starting at loadProgress + 10 works from 0 or from 10.
    for (int p = MainCanvas.loadProgress + 10; p < 100; p += 10) {
      Harness.paint(1);
      assertEquals(p, MainCanvas.loadProgress);
      // the bar shows the progress before this step
      int edge = 176 * (p - 10) / 100;
      assertEquals(0xff303030, Harness.pixel(edge + 1, 175));
      assertEquals(p == 10 ? 0xff303030 : 0xff40a0e0, Harness.pixel(Math.max(0, edge - 1), 175));
    }
    Harness.paint(1);
    // After 90 the next frame jumps to 300, where the tip shows.
    assertEquals(300, MainCanvas.loadProgress);
    assertNotNull(Harness.field(MainCanvas.class, "tipScreen"));
    Harness.press(Harness.FIRE);
    // Closing the tip moves the load to 400 or past it.
    assertTrue(MainCanvas.loadProgress >= 400);
    return MainCanvas.gameWorld;
  }

  /** Paints n race frames, closing an in-race tip when one pauses the race. */
  static void drive(int n) {
    for (int i = 0; i < n; i++) {
      // subState 1 is an in-race tip.
      if (GameWorld.paused && MainCanvas.subState == 1) {
        Harness.press(Harness.FIRE);
      }
      Harness.paint(1);
    }
  }

  /** Drives past the start countdown. */
  static void start(GameWorld world) {
    // Up to 2000 frames of countdown.
    for (int i = 0; i < 2000 && !world.controlsEnabled; i++) {
      drive(1);
    }
    assertTrue(world.controlsEnabled);
  }

  static int laps(GameWorld world) throws Exception {
    return ((Integer) Harness.field(world, "laps")).intValue();
  }

  /** Puts a car a few units before the line on its last lap. */
  static void nearTheLine(GameWorld world, Car car) throws Exception {
    car.lapsDone = laps(world) - 1;
    // lapsDone is set to the last lap first, so crossing the line finishes the race.
    car.trackPos = ((Track) Harness.field(world, "track")).length - (5L << 20);
  }

  /** Drives until the result screen is up. */
  static RaceResultScreen result() throws Exception {
    // Up to 3000 frames to reach the result.
    for (int i = 0; i < 3000 && MainCanvas.phase == 2; i++) {
      drive(1);
    }
    assertEquals(13, Harness.state());
    assertNull(MainCanvas.gameWorld);
    return (RaceResultScreen) Harness.field(MainCanvas.class, "resultScreen");
  }

  /** Map (the track right of the first one opened), car select (car 0), then phase 2 at loadProgress 0. */
  static void pickTrack(int right) throws Exception {
    MapTest.openMap();
    // Unlocked, so FIRE opens car select instead of the locked notice.
    MainCanvas.gameData.trackUnlocked[right] = 1;
    for (int i = 0; i < right; i++) {
      Harness.press(Harness.RIGHT);
    }
    MenuTest.softPress(Harness.FIRE);
    assertEquals(15, Harness.state());
    Harness.paint(10);
    Harness.press(Harness.FIRE);
    for (int i = 0; i < 20 && MainCanvas.phase != 2; i++) {
      Harness.paint(1);
    }
  }

  @Test
  public void storyRaceOnTheFirstTrackIsDrivenWithTheKeysToTheResult() throws Exception {
    pickTrack(0);
    GameWorld world = load();
    Car car = world.player;
    drive(5);
    assertTrue(GameWorld.introPlaying);
    assertFalse(world.controlsEnabled);
    // no pause during the countdown
    Harness.press(Harness.LSK);
    assertNull(Harness.field(MainCanvas.class, "pauseScreen"));
    start(world);
    assertEquals(0, car.lapsDone);
    long slow = car.speed;
    drive(30);
    assertTrue(car.speed > slow);
    Harness.press(Harness.LEFT, 20);
    long left = car.lateral;
    assertTrue(left < 0);
    Harness.press(Harness.RIGHT, 20);
    assertTrue(car.lateral > left);
    long fast = car.speed;
    Harness.press(Harness.DOWN, 20);
    assertTrue(car.speed < fast);
    // the first nitro cell of the HUD is charged
    assertEquals(0xff00a0ff, Harness.pixel(6, 200));
    // 53 is the key code of 5, the nitro.
    Harness.press(53);
    assertTrue(car.nitroLevel > 0);
    nearTheLine(world, car);
    assertNotNull(result());
    assertEquals(GameWorld.rewards[2], MainCanvas.scores[2]);
  }

  @Test
  public void quickRaceStartsAtOnceLosesWhenTimeRunsOutAndReturnsToTheMenu() throws Exception {
    Harness.start();
    MenuTest.openItem(1);
    assertEquals(1, MainCanvas.gameMode);
    GameWorld world = load();
    Car car = world.player;
    start(world);
    // leading on the last lap, but the clock runs out before the line
    car.lapsDone = laps(world) - 1;
    // 300 past the race clock, so time runs out before the car reaches the line.
    GameWorld.timeLimit = GameWorld.raceTime + 300;
    RaceResultScreen result = result();
    assertTrue(car.done);
    // No lap is counted once time has run out.
    assertEquals(laps(world) - 1, car.lapsDone);
    assertFalse(MainCanvas.newBest);
    // The stored money matches memory, so the result was saved.
    assertEquals(MainCanvas.gameData.money, ImageCache.readInt("ff7_data", 8));
    Harness.press(Harness.FIRE);
    MenuTest.softPress(Harness.LSK);
    assertEquals(6, Harness.state());
  }

  /** Config2(0) two frames into the race; the send fails, and giving up leads to the menu. */
  static void paywall() throws Exception {
    load();
    assertEquals(2, MainCanvas.phase);
    // The paywall comes up on the frame after the load.
    Harness.paint(1);
    assertEquals(16, Harness.state());
    // The Config2 order is held in the field named pauseMenu.
    Config2 order = (Config2) Harness.field(MainCanvas.class, "pauseMenu");
    assertEquals(0, Harness.field(order, "kind"));
    Harness.press(Harness.LSK);
    // The send runs on another thread; waits up to 2 s for state 2, the failure.
    for (int i = 0; i < 200 && ShopTest.state(order) != 2; i++) {
      Thread.sleep(10);
    }
    assertEquals(2, ShopTest.state(order));
    assertEquals(Boolean.FALSE, Harness.field(order, "paid"));
    // RSK gives up, and FIRE confirms it.
    Harness.press(Harness.RSK);
    Harness.press(Harness.FIRE);
    assertEquals(6, Harness.state());
    assertNull(MainCanvas.gameWorld);
  }

  @Test
  public void theSecondStoryTrackAndTheSecondQuickRaceAskForPayment() throws Exception {
    pickTrack(1);
    assertEquals(1, MainCanvas.gameData.currentTrack);
    paywall();
    // With playerRank 1 the quick race also reaches the paywall.
    MainCanvas.gameData.playerRank = 1;
    MenuTest.openItem(1);
    paywall();
    // Both sends failed, so nothing was counted as paid.
    assertEquals(0, MainCanvas.gameData.bonusCounts[0]);
  }

  @Test
  public void sceneryStillPlacesOnceEveryPooledBufferIsTaken() throws Exception {
    Harness.start();
    MenuTest.openItem(1);
    load();
    // a 20-vertex model takes the 32-slot pool; the placements past it get buffers of their own
    Model model = new Model("obj5");
    for (int i = 0; i < 34; i++) {
      // Placements are one unit apart; the test passes as long as no placement throws.
      new ModelInstance().prepare(model, i << 20, 30L << 20, Grid.instance, true, false);
    }
  }

  @Test
  public void isBeforeReadsBehindAcrossTheLapsWrap() throws Exception {
    Track track = new Track(new Config("/track0.cfg"));
    long unit = 1L << 20, lap = track.length;
    // True when the second position is less than half a lap behind the first, counted across the
    // wrap: 10 and lap − 10 are 20 units apart over the line.
    assertTrue(track.isBefore(10 * unit, lap - 10 * unit));
    assertFalse(track.isBefore(lap - 10 * unit, 10 * unit));
    assertTrue(track.isBefore(lap - 10 * unit, lap - 20 * unit));
    assertFalse(track.isBefore(10 * unit, 10 * unit));
    // Just under half a lap ahead is not behind.
    assertFalse(track.isBefore(0, lap / 2 - unit));
  }
}
