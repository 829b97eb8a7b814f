package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Result: finishing behind loses and offers a retry; finishing first wins, counts up and pays. */
@RunWith(FreshGame.class)
public class ResultTest {

  /**
   * Reads how far row `row` has counted up so far, from the private animValues array.
   */
  static int anim(RaceResultScreen result, int row) throws Exception {
    return ((int[]) Harness.field(result, "animValues"))[row];
  }

  @Test
  public void finishingBehindOffersARetryAndFinishingFirstWinsTheRecordMoneyAndCar() throws Exception {
    RaceTest.pickTrack(0);
    // race rules (finish first) on the first track, whatever its own mode
    MainCanvas.gameData.trackModes[0] = 2;
    GameWorld world = RaceTest.load();
    RaceTest.start(world);
    // an opponent is already past the line when the player crosses it
    Car rival = (Car) ((Car[]) Harness.field(world, "cars"))[1];
    // With all laps done, this opponent has already finished when the player crosses the line.
    rival.lapsDone = RaceTest.laps(world);
    RaceTest.nearTheLine(world, world.player);
    RaceResultScreen result = RaceTest.result();
    assertFalse(MainCanvas.newBest);
    assertNotNull(Harness.field(result, "retryImage"));
    // A loss keeps record 9 at 180000, the time a fresh store holds.
    assertEquals(180000, ImageCache.readInts("ff7_data", 9)[0]);
    assertEquals(0, ImageCache.readBytes("ff7_data", 3)[1]);
    int money = MainCanvas.gameData.money;
    // 重赛, with the special car bought during the race: the race loads again with car 3
    Config2.specialUnlocked = true;
    Harness.press(Harness.FIRE);
    MenuTest.softPress(Harness.LSK);
    assertEquals(3, MainCanvas.levelSlots[0]);
    world = RaceTest.load();
    RaceTest.start(world);
    RaceTest.nearTheLine(world, world.player);
    result = RaceTest.result();
    assertTrue(MainCanvas.newBest);
    int time = (int) GameWorld.raceTime;
    // the rows count up, FIRE shows them all
    int[] scores = (int[]) Harness.field(result, "targetValues");
    // Row 0 must target more than 25, or the check after three paints could not tell counting from
    // showing all.
    assertTrue(scores[0] > 25);
    Harness.paint(3);
    assertEquals(25, anim(result, 0));
    Harness.press(Harness.FIRE);
    for (int i = 0; i < 5; i++) {
      assertEquals(scores[i], anim(result, i));
    }
    assertEquals(GameWorld.rewards[4], scores[4]);
    assertEquals(time, ImageCache.readInts("ff7_data", 9)[0]);
    // Money rises by at least the total score, and record 8 holds the new amount.
    assertTrue(MainCanvas.gameData.money >= money + MainCanvas.totalScore);
    assertEquals(MainCanvas.gameData.money, ImageCache.readInt("ff7_data", 8));
    assertEquals(1, ImageCache.readBytes("ff7_data", 3)[1]);
    assertEquals(1, ImageCache.readBytes("ff7_data", 1)[1]);
    assertEquals(-1, ImageCache.readBytes("ff7_data", 2)[0]);
    // 继续: the new car slides in; its RSK goes on to the map
    MenuTest.softPress(Harness.LSK);
    assertEquals(Boolean.TRUE, Harness.field(result, "carAnimStarted"));
    Harness.paint(20);
    assertEquals(Boolean.TRUE, Harness.field(result, "carAnimDone"));
    assertEquals(1, RaceResultScreen.selectedCar);
    Harness.press(Harness.RSK);
    // State 7 is the map, and the result screen is released.
    assertEquals(7, Harness.state());
    assertNull(Harness.field(MainCanvas.class, "resultScreen"));
  }
}
