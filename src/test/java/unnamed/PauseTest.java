package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Pause: the in-race shop, the pause menu's five items, and a restart that ticks again. */
@RunWith(FreshGame.class)
public class PauseTest {

  static long distance(GameWorld world) throws Exception {
    // Measured along the track, so laps and position both count.
    return world.player.distance((Track) Harness.field(world, "track"));
  }

  /** Asserts that the race runs: the player's car moves on. */
  static void ticks(GameWorld world) throws Exception {
    assertEquals(2, MainCanvas.phase);
    long at = distance(world);
    RaceTest.drive(20);
    assertTrue(distance(world) > at);
  }

  static PauseScreen pause() throws Exception {
    // LSK opens the pause menu, subState 0.
    Harness.press(Harness.LSK);
    assertTrue(GameWorld.paused);
    assertEquals(0, MainCanvas.subState);
    return (PauseScreen) Harness.field(MainCanvas.class, "pauseScreen");
  }

  /** Moves the pause menu to item n and confirms it. */
  static void choose(int n) {
    for (int i = 0; i < n; i++) {
      Harness.press(Harness.DOWN);
    }
    MenuTest.softPress(Harness.FIRE);
  }

  @Test
  public void pauseMenuResumesShopsHelpsRestartsAndQuits() throws Exception {
    Harness.start();
    MenuTest.openItem(1);
    GameWorld world = RaceTest.load();
    RaceTest.start(world);
    // RSK: the shop over the race; its back key resumes
    Harness.press(Harness.RSK);
    assertEquals(30, Harness.state());
    assertEquals(2, Harness.field(Harness.field(MainCanvas.class, "shopScreen"), "mode"));
    MenuTest.softPress(Harness.RSK);
    ticks(world);
    // 返回游戏
    PauseScreen menu = pause();
    long at = distance(world);
    // While paused, painting does not move the car.
    Harness.paint(20);
    assertEquals(at, distance(world));
    choose(0);
    assertTrue(menu.finished);
    assertFalse(GameWorld.paused);
    ticks(world);
    // 游戏商店, whose RSK comes back to the pause menu
    pause();
    choose(2);
    assertEquals(30, Harness.state());
    MenuTest.softPress(Harness.RSK);
    assertEquals(2, MainCanvas.phase);
    assertEquals(0, MainCanvas.subState);
    // Read again rather than kept from before the shop.
    menu = (PauseScreen) Harness.field(MainCanvas.class, "pauseScreen");
    // 帮助信息, DifficultyScreen(true), back to the menu
    choose(3);
    Object help = Harness.field(menu, "helpScreen");
    assertEquals(Boolean.TRUE, Harness.field(help, "inRace"));
    MenuTest.softPress(Harness.RSK);
    // Going back releases the help screen.
    assertNull(Harness.field(menu, "helpScreen"));
    assertEquals(0, Harness.field(menu, "state"));
    // 重新比赛, yes: the race loads again and, no longer paused, ticks
    choose(1);
    // State 7 is the restart confirm, and its item 1 confirms.
    assertEquals(7, Harness.field(menu, "state"));
    choose(1);
    GameWorld again = RaceTest.load();
    assertNotSame(world, again);
    RaceTest.start(again);
    ticks(again);
    // 回主菜单, yes
    pause();
    choose(4);
    choose(1);
    assertEquals(6, Harness.state());
    // Leaving the race releases the world.
    assertNull(MainCanvas.gameWorld);
    assertNotNull(Harness.field(MainCanvas.class, "mainMenu"));
  }
}
