/*
 * Checks start-up and saved progress. Start ends in state 6 with a main menu whose selection
 * wraps, so UP from index 0 goes to 9. First start creates the store with 14 records of defaults.
 * Progress saved in one run must be read back in a fresh run started by FreshGame.inNewRun.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Start, and progress kept between runs. */
@RunWith(FreshGame.class)
public class StartTest {

  @Test
  public void startGoesThroughTheAdStandInAndTheLogosToTheMainMenu() throws Exception {
    Harness.start();
    assertEquals(6, Harness.state());
    Object menu = Harness.field(MainCanvas.class, "mainMenu");
    Harness.press(Harness.DOWN);
    assertEquals(1, Harness.field(menu, "selectedIndex"));
    Harness.press(Harness.UP);
    // DOWN then UP returns to 0, so this second UP wraps to the last entry.
    Harness.press(Harness.UP);
    assertEquals(9, Harness.field(menu, "selectedIndex"));
  }

  @Test
  public void firstStartCreatesTheStoreWithTheDefaults() throws Exception {
    Harness.start();
    RecordStore store = RecordStore.openRecordStore("ff7_data", false);
    assertEquals(14, store.getNumRecords());
    store.closeRecordStore();
    assertArrayEquals(new byte[] {1, 0, 0, 0, 0}, ImageCache.readBytes("ff7_data", 3));
    assertEquals(0, ImageCache.readInt("ff7_data", 8));
    assertEquals(180000, ImageCache.readInts("ff7_data", 9)[4]);
  }

  @Test
  public void whatOneRunSavesIsReadOnTheNext() throws Exception {
    Harness.start();
    MainCanvas.gameData.money = 4321;
    MainCanvas.gameData.trackUnlocked[2] = 1;
    MainCanvas.gameData.save();
    // Stopping first means the next run can only see what save() wrote to the store.
    Harness.stop();
    assertEquals("4321 1", FreshGame.inNewRun(StartTest.class, "moneyAndTrack2OnNextStart"));
  }

  /**
   * Called by name from inNewRun; startAgain starts over the existing store, so with the values
   * above it returns "4321 1".
   */
  public static String moneyAndTrack2OnNextStart() throws Exception {
    Harness.startAgain();
    return MainCanvas.gameData.money + " " + MainCanvas.gameData.trackUnlocked[2];
  }
}
