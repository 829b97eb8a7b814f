/*
 * Drives the city map and car select through Harness key presses and checks the sceneState after
 * each step, along with the game data, the "ff7_data" store and painted pixels. openMap is the
 * shared entry: a fresh start, FIRE on the first menu item, key 0 over the intro, and it returns
 * the map scene read by reflection. Actions that wait for the soft-key animation go through
 * MenuTest.softPress, and the asserted state numbers are 6 for the main menu, 7 for the map and 15
 * for car select.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** City map and car select, with the locked track and the locked car. */
@RunWith(FreshGame.class)
public class MapTest {

  /** From the main menu over the intro story (key 0 skips it) to the city map. */
  static CityMapScene openMap() throws Exception {
    // Harness.start deletes the saved stores, so every map test begins from a first-run save.
    Harness.start();
    Harness.press(Harness.FIRE);
    // 48 is the key code of the character '0', the key that skips the intro story.
    Harness.press(48);
    assertEquals(7, Harness.state());
    return (CityMapScene) Harness.field(MainCanvas.class, "cityMap");
  }

  /**
   * Reads the ARGB pixel at (6, 6) of a classpath PNG, so a test can compare it with the screen
   * pixel where that icon is drawn.
   */
  static int iconPixel(String png) throws Exception {
    int[] rgb = new int[1];
    javax.microedition.lcdui.Image.createImage(png).getRGB(rgb, 0, 1, 6, 6, 1, 1);
    return rgb[0];
  }

  /**
   * The map scene's private int state: 1 while the locked-track notice is up, 0 once it is closed.
   */
  static int mapState(CityMapScene map) throws Exception {
    return ((Integer) Harness.field(map, "state")).intValue();
  }

  @Test
  public void mapMovesBetweenTracksShowsTheRecordAndOpensCarSelect() throws Exception {
    openMap();
    // 83450 as track 0's record is formatted as "01:23:45", which is the text part of the cache
    // key checked below.
    MainCanvas.gameData.trackRecords[0] = 83450;
    Harness.press(Harness.RIGHT);
    assertEquals(1, MainCanvas.gameData.currentTrack);
    Harness.press(Harness.LEFT);
    // Two LEFTs go 1 to 0 and then wrap to 2; the RIGHT after them wraps from 2 back to 0.
    Harness.press(Harness.LEFT);
    assertEquals(2, MainCanvas.gameData.currentTrack);
    Harness.press(Harness.RIGHT);
    assertEquals(0, MainCanvas.gameData.currentTrack);
    assertTrue(MainCanvas.fontManager.imageCache.containsKey("01:23:45_90_" + 0xffbf40));
    MenuTest.softPress(Harness.FIRE);
    assertEquals(15, Harness.state());
    // Opening car select for track 0 puts that track's first AI car into slot 1.
    assertEquals(CarConfig.aiCarIds[0][0], MainCanvas.levelSlots[1]);
    assertEquals(1, ImageCache.readBytes("ff7_data", 10)[0]);
    // Each RSK backs out one screen: car select (15) to the map (7), then to the main menu (6).
    MenuTest.softPress(Harness.RSK);
    assertEquals(7, Harness.state());
    MenuTest.softPress(Harness.RSK);
    assertEquals(6, Harness.state());
  }

  @Test
  public void aLockedTrackShowsTheNoticeAndStaysOnTheMap() throws Exception {
    CityMapScene map = openMap();
    // Moving focus to track 1 leaves the first city drawn with its plain, unfocused icon.
    Harness.press(Harness.RIGHT);
    // the open first city, out of focus, has the plain icon; the locked fourth one the locked icon
    assertEquals(iconPixel("/city.png"), Harness.pixel(141, 60));
    assertEquals(iconPixel("/city_locked.png"), Harness.pixel(25, 90));
    MenuTest.softPress(Harness.FIRE);
    assertEquals(7, Harness.state());
    assertEquals(1, mapState(map));
    Harness.press(Harness.FIRE);
    assertEquals(0, mapState(map));
    assertEquals(7, Harness.state());
  }

  @Test
  public void pickingAnOwnedCarStartsTheRaceLoad() throws Exception {
    openMap();
    MenuTest.softPress(Harness.FIRE);
    CarSelectScreen cars = (CarSelectScreen) Harness.field(MainCanvas.class, "carSelectScreen");
    // carUnlocked[1] set to 2 makes the car reached with RIGHT selectable, so getSelectedCar
    // returns 2 for it.
    MainCanvas.gameData.carUnlocked[1] = 2;
    Harness.paint(10);
    Harness.press(Harness.RIGHT);
    Harness.paint(10);
    assertEquals(2, cars.getSelectedCar());
    Harness.press(Harness.FIRE);
    // The switch to phase 2 comes some frames after FIRE, so this polls up to 20 frames.
    for (int i = 0; i < 20 && MainCanvas.phase != 2; i++) {
      Harness.paint(1);
    }
    assertEquals(2, MainCanvas.phase);
    assertEquals(0, MainCanvas.loadProgress);
    assertEquals(2, MainCanvas.levelSlots[0]);
  }

  @Test
  public void aLockedCarShowsTheNoticeAndIsNotPicked() throws Exception {
    openMap();
    MenuTest.softPress(Harness.FIRE);
    CarSelectScreen cars = (CarSelectScreen) Harness.field(MainCanvas.class, "carSelectScreen");
    Harness.paint(10);
    // LEFT reaches a car that is locked on a fresh save, for which getSelectedCar returns -1.
    Harness.press(Harness.LEFT);
    Harness.paint(10);
    assertEquals(-1, cars.getSelectedCar());
    MenuTest.softPress(Harness.FIRE);
    // FIRE on the locked car opens its notice (state 1) and leaves the game in the menus' phase 1.
    assertEquals(1, Harness.field(cars, "state"));
    assertEquals(1, MainCanvas.phase);
    Harness.press(Harness.FIRE);
    assertEquals(0, Harness.field(cars, "state"));
    assertEquals(15, Harness.state());
  }
}
