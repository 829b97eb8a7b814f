/*
 * Drives the garage and awards screens with simulated key presses, then checks screen states,
 * money and the saved records. Each test starts with fresh statics under FreshGame. openGarage
 * takes a new game from the main menu to the tuning screen's part list. The purchase tests check
 * that a sale changes money and the upgrade table only when the money suffices and the upgrade is
 * not yet owned.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Garage, with an upgrade already owned and money short, and the awards view. */
@RunWith(FreshGame.class)
public class GarageTest {

  /** Main menu item 2, past the first-visit tip, car 0 picked: the tuning screen. */
  static TuningShopScreen openGarage(int money) throws Exception {
    Harness.start();
    MainCanvas.gameData.money = money;
    MenuTest.openItem(2);
    assertEquals(28, Harness.state());
    // The screen's state is private, so it is read through Harness by reflection.
    TuningShopScreen garage = (TuningShopScreen) Harness.field(MainCanvas.class, "tuningShopScreen");
    assertEquals(0, state(garage));
    Harness.press(Harness.FIRE);
    assertEquals(1, state(garage));
    Harness.paint(10);
    MenuTest.softPress(Harness.FIRE);
    // The screen goes 0, then 1 after FIRE, then 2 once the tip has painted and been confirmed.
    assertEquals(2, state(garage));
    return garage;
  }

  static int state(Object screen) throws Exception {
    return ((Integer) Harness.field(screen, "state")).intValue();
  }

  @Test
  public void buyingAnUpgradeTakesMoneyAndSavesIt() throws Exception {
    TuningShopScreen garage = openGarage(3000);
    Harness.press(Harness.RIGHT);
    assertEquals(1, Harness.field(garage, "selectedPart"));
    Harness.press(Harness.LEFT);
    Harness.press(Harness.LEFT);
    // From part 1, two LEFT presses give 0 and then 6, so the part index wraps from 0 to the last
    // of 7 parts.
    assertEquals(6, Harness.field(garage, "selectedPart"));
    Harness.press(Harness.DOWN);
    Harness.press(Harness.DOWN);
    Harness.press(Harness.DOWN);
    Harness.press(Harness.UP);
    assertEquals(2, Harness.field(garage, "selectedSlot"));
    MenuTest.softPress(Harness.FIRE);
    assertEquals(3, state(garage));
    Harness.press(Harness.DOWN);
    Harness.press(Harness.FIRE);
    assertEquals(2, state(garage));
    // The whole 3000 is spent, and record 8 holds the saved money.
    assertEquals(0, MainCanvas.gameData.money);
    assertEquals(0, ImageCache.readInt("ff7_data", 8));
    // Record 11 holds 21 bytes per car, 3 slots for each of 7 parts: part 6, slot 2 of car 0 is
    // byte 6 * 3 + 2 = 20, the row's last.
    assertEquals(1, ImageCache.readByteTable("ff7_data", 11, 21)[0][6 * 3 + 2]);
    MenuTest.softPress(Harness.RSK);
    assertEquals(1, state(garage));
    MenuTest.softPress(Harness.RSK);
    assertEquals(6, Harness.state());
  }

  @Test
  public void anUpgradeAlreadyOwnedIsNotSoldAgain() throws Exception {
    TuningShopScreen garage = openGarage(5000);
    // Marks car 0's first upgrade as owned, so the confirm leads to state 4 rather than the buy
    // state 3.
    CarConfig.carSkillTable[0][0] = 1;
    MenuTest.softPress(Harness.FIRE);
    assertEquals(4, state(garage));
    Harness.press(Harness.FIRE);
    assertEquals(2, state(garage));
    assertEquals(5000, MainCanvas.gameData.money);
  }

  @Test
  public void anUpgradeCostingMoreThanThereIsIsRefused() throws Exception {
    TuningShopScreen garage = openGarage(1499);
    MenuTest.softPress(Harness.FIRE);
    // State 5 is the refusal; the money and the upgrade table stay as they were.
    assertEquals(5, state(garage));
    Harness.press(Harness.FIRE);
    assertEquals(2, state(garage));
    assertEquals(1499, MainCanvas.gameData.money);
    assertEquals(0, CarConfig.carSkillTable[0][0]);
  }

  @Test
  public void awardsShowEachAwardDoneOrNotDone() throws Exception {
    Harness.start();
    CarConfig.awardsEarned[1] = 1;
    MenuTest.openItem(3);
    assertEquals(10, Harness.state());
    AwardsScreen awards = (AwardsScreen) Harness.field(MainCanvas.class, "awardsScreen");
    assertEquals(1, state(awards));
    Harness.press(Harness.RIGHT);
    assertEquals(0, Harness.field(awards, "selectedIndex"));
    Harness.press(Harness.FIRE);
    assertEquals(2, state(awards));
    // awards_state: top row "not done" in blue, bottom row "done" in red
    Image rows = Image.createImage(60, 32);
    Graphics g = rows.getGraphics();
    g.setColor(0x0000FF);
    g.fillRect(0, 0, 60, 16);
    g.setColor(0xFF0000);
    g.fillRect(0, 16, 60, 16);
    java.lang.reflect.Field f = AwardsScreen.class.getDeclaredField("stateImage");
    f.setAccessible(true);
    f.set(awards, rows);
    Harness.paint(1);
    // Award 0 is not earned, so the top band is drawn; award 1, earned above, shows the bottom
    // band.
    assertEquals(0x0000FF, Harness.pixel(85, 140) & 0xFFFFFF);
    Harness.press(Harness.RIGHT);
    assertEquals(1, Harness.field(awards, "selectedIndex"));
    assertEquals(0xFF0000, Harness.pixel(85, 140) & 0xFFFFFF);
    Harness.press(Harness.LEFT);
    Harness.press(Harness.LEFT);
    // LEFT from index 1 passes 0 and wraps to 18, the last of 19 awards.
    assertEquals(18, Harness.field(awards, "selectedIndex"));
    MenuTest.softPress(Harness.RSK);
    assertEquals(6, Harness.state());
  }
}
