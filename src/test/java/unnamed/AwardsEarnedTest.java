package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Awards earned by a race, and the story's end after winning its fifth track. */
@RunWith(FreshGame.class)
public class AwardsEarnedTest {

  @Test
  public void winningTheFifthStoryTrackEarnsItsAwardsThenEndsTheStory() throws Exception {
    GameWorld w = ModesTest.race(4, 0);
    CarConfig data = MainCanvas.gameData;
    // All five story tracks unlocked, so finishing this fifth one completes the story.
    data.trackUnlocked = new byte[] {1, 1, 1, 1, 1};
    data.money = data.moneyEarned = 9000;
    // Award 11 already earned: it must stay set yet pay nothing again.
    CarConfig.awardsEarned[11] = 1;
    Harness.paint(1);
    ModesTest.tip(w, 7, Harness.FIRE);
    RaceTest.start(w);
    Harness.press(Harness.DOWN);
    ModesTest.set(w, "nitroUses", 6);
    ModesTest.set(w, "overtakes", 20);
    Car car = w.player;
    // 43 whole units in fixed point, reaching the 43-at-the-line award.
    car.topSpeed = car.speed = 43L << 20;
    RaceTest.nearTheLine(w, car);
    RaceTest.result();
    assertEquals(true, MainCanvas.newBest);
    // earned: all story tracks, 43 at the line, nitro 3+ and 6+, all death chases, money over
    // 5000 and 10000, 4+ overtakes, reward 1500+ and 2000+, the fifth track in 100 s; the brake
    // was earned before and pays nothing again
    String earned = "1100111110011101001";
    int paid = 0;
    for (int i = 0; i < 19; i++) {
      assertEquals("award " + i, earned.charAt(i) - '0', CarConfig.awardsEarned[i]);
      // Award 11 is excluded from the pay sum because it was earned before this race.
      paid += i != 11 && earned.charAt(i) == '1' ? GameWorld.awardRewards[i] : 0;
    }
    // Record 7 holds one byte per award; toChars turns those 0/1 bytes into the same string.
    assertEquals(earned, new String(toChars(ImageCache.readBytes("ff7_data", 7))));
    assertEquals(9000 + MainCanvas.totalScore + paid, data.money);
    // Record 14 holds the money as saved after the race.
    assertEquals(data.money, ImageCache.readInt("ff7_data", 14));
    Harness.press(Harness.FIRE);
    Harness.paint(100);
    MenuTest.softPress(Harness.LSK);
    // Record 6 reads 1 once the story's end has been shown.
    assertEquals(1, ImageCache.readInt("ff7_data", 6));
    assertEquals(13, Harness.state());
    Harness.press(Harness.RSK);
    Harness.paint(1);
    assertEquals(7, Harness.state());
  }

  @Test
  public void theTrackRecordBonusCountsTowardTheRewardAwards() throws Exception {
    GameWorld w = ModesTest.race(2, 0);
    RaceTest.start(w);
    ModesTest.set(w, "overtakes", 7);
    RaceTest.nearTheLine(w, w.player);
    RaceTest.result();
    // the overtakes pay under 1500; with the new record's bonus the result's total reaches it
    assertEquals(GameWorld.rewards[4], MainCanvas.scores[4]);
    // Without scores[4] the total is under 1500, so award 12 depends on counting the record bonus.
    assertTrue(MainCanvas.totalScore - MainCanvas.scores[4] < 1500 && MainCanvas.totalScore >= 1500);
    assertEquals(1, CarConfig.awardsEarned[12]);
    assertEquals(0, CarConfig.awardsEarned[13]);
  }

  static char[] toChars(byte[] b) {
    char[] c = new char[b.length];
    for (int i = 0; i < b.length; i++) {
      // Each 0 or 1 byte becomes '0' or '1'.
      c[i] = (char) ('0' + b[i]);
    }
    return c;
  }
}
