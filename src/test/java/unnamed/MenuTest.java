/*
 * Plays each main-menu item from a fresh start and checks the sceneState after each key, along
 * with the ints and bytes written to the "ff7_data" store, which are read back through ImageCache.
 * The helpers openItem and softPress are shared with the other tests. The items used here are 0
 * for the story, 4 for more games, 6 for reset, 7 for help and 8 for about, while UP from item 0
 * reaches exit. The last test watches the confirm sound's player across one end of media.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Intro story, continue, reset, help, about, more games, exit and the confirm sound. */
@RunWith(FreshGame.class)
public class MenuTest {

  /** Moves the main menu down to item n and confirms it. */
  static void openItem(int n) {
    // Each press is one held frame and one release frame, and moves the cursor one item; with n at
    // 0 the first item is confirmed.
    for (int i = 0; i < n; i++) {
      Harness.press(Harness.DOWN);
    }
    Harness.press(Harness.FIRE);
  }

  /** A key whose action waits for the soft-key animation. */
  static void softPress(int key) {
    Harness.press(key);
    // The eight extra frames let the soft-key animation run out, because the state changes only
    // after it.
    Harness.paint(8);
  }

  @Test
  public void introStoryIsSkippedWithKey0AndSaved() throws Exception {
    Harness.start();
    openItem(0);
    assertEquals(12, Harness.state());
    // Thirty frames are not enough for the story (12) to end by itself, so it stays up until key
    // 48 skips it.
    Harness.paint(30);
    assertEquals(12, Harness.state());
    Harness.press(48);
    assertEquals(7, Harness.state());
    // Int 4 of the store is the saved intro-seen flag, set by both ways of leaving the story.
    assertEquals(1, ImageCache.readInt("ff7_data", 4));
  }

  @Test
  public void introStoryEndsWhenItHasScrolledOut() throws Exception {
    Harness.start();
    openItem(0);
    // At most 3000 frames, leaving as soon as the scrolled-out story hands over to the map.
    for (int i = 0; i < 3000 && Harness.state() == 12; i++) {
      Harness.paint(1);
    }
    assertEquals(7, Harness.state());
    assertEquals(1, ImageCache.readInt("ff7_data", 4));
  }

  @Test
  public void continueOrStartOverOnceTheStoryIsSeen() throws Exception {
    Harness.start();
    // With introSeen at 1, item 0 opens the continue-or-start-over choice (24) instead of the
    // story.
    MainCanvas.gameData.introSeen = 1;
    openItem(0);
    assertEquals(24, Harness.state());
    Harness.press(Harness.DOWN);
    // Start over asks for confirmation (18); its first option returns to the choice, and FIRE
    // there goes on to the map.
    softPress(Harness.FIRE);
    assertEquals(18, Harness.state());
    softPress(Harness.FIRE);
    assertEquals(24, Harness.state());
    softPress(Harness.FIRE);
    assertEquals(7, Harness.state());
  }

  @Test
  public void resetProgressWipesTheSavedRecords() throws Exception {
    Harness.start();
    MainCanvas.gameData.money = 5000;
    MainCanvas.gameData.trackUnlocked[2] = 1;
    MainCanvas.gameData.introSeen = 1;
    // Money is saved so that int 8 of the store can show the reset's effect.
    MainCanvas.gameData.save();
    openItem(6);
    assertEquals(8, Harness.state());
    Harness.press(Harness.FIRE);
    assertEquals(18, Harness.state());
    // The confirm's first option returns to the reset screen (8) and leaves the saved 5000 in
    // place.
    softPress(Harness.FIRE);
    assertEquals(8, Harness.state());
    assertEquals(5000, ImageCache.readInt("ff7_data", 8));
    Harness.press(Harness.FIRE);
    Harness.press(Harness.DOWN);
    // The other option wipes the saved money, the intro flag and byte 2 of record 3, then shows
    // the main menu.
    softPress(Harness.FIRE);
    assertEquals(6, Harness.state());
    assertEquals(0, ImageCache.readInt("ff7_data", 8));
    assertEquals(0, ImageCache.readInt("ff7_data", 4));
    assertEquals(0, ImageCache.readBytes("ff7_data", 3)[2]);
  }

  @Test
  public void helpPagesThroughTheTipsAndGoesBack() throws Exception {
    Harness.start();
    openItem(7);
    assertEquals(9, Harness.state());
    // Help lives in the difficultyScreen field; one DOWN moves its scroll by a whole page and UP
    // returns it to 0.
    Object help = Harness.field(MainCanvas.class, "difficultyScreen");
    Harness.press(Harness.DOWN);
    int page = ((Integer) Harness.field(help, "page")).intValue();
    assertTrue(page > 0);
    assertEquals(page, Harness.field(help, "scroll"));
    Harness.press(Harness.UP);
    assertEquals(0, Harness.field(help, "scroll"));
    softPress(Harness.RSK);
    assertEquals(6, Harness.state());
  }

  @Test
  public void aboutScrollsALongTextAndGoesBack() throws Exception {
    Harness.start();
    openItem(8);
    assertEquals(20, Harness.state());
    TutorialScreen about = (TutorialScreen) Harness.field(MainCanvas.class, "tutorialScreen");
    for (int i = 0; i < 40; i++) {
      // Forty filler lines give the text room to scroll; one DOWN jumps straight to maxScroll.
      about.lines[i] = "line " + i;
    }
    about.totalLines = 40;
    Harness.press(Harness.DOWN);
    assertEquals(about.maxScroll, about.scrollOffset);
    Harness.press(Harness.UP);
    assertEquals(0, about.scrollOffset);
    softPress(Harness.RSK);
    assertEquals(6, Harness.state());
  }

  @Test
  public void moreGamesAsksThePlatformAndTheMenuStays() throws Exception {
    Harness.start();
    Object menu = Harness.field(MainCanvas.class, "mainMenu");
    openItem(4);
    // Harness's platformRequest records the URL and returns false; the same menu object stays
    // current.
    assertEquals("http://localhost/", Harness.platformUrl);
    assertEquals(6, Harness.state());
    assertEquals(menu, Harness.field(MainCanvas.class, "mainMenu"));
  }

  @Test
  public void exitSavesTheAwardsAndEndsTheApp() throws Exception {
    Harness.start();
    Harness.press(Harness.UP);
    Harness.press(Harness.FIRE);
    // The confirm's first option returns to the menu and does not end the MIDlet.
    assertEquals(18, Harness.state());
    softPress(Harness.FIRE);
    assertEquals(6, Harness.state());
    assertTrue(!Harness.destroyed);
    // Setting award 3 in memory lets exit's save be seen as byte 3 of record 7.
    CarConfig.awardsEarned[3] = 1;
    Harness.press(Harness.UP);
    Harness.press(Harness.FIRE);
    Harness.press(Harness.DOWN);
    softPress(Harness.FIRE);
    assertEquals(1, ImageCache.readBytes("ff7_data", 7)[3]);
    // The emulator's notifyDestroyed sets the flag, possibly after the key returns, so this waits
    // up to 2 seconds.
    for (int i = 0; i < 200 && !Harness.destroyed; i++) {
      Thread.sleep(10);
    }
    assertTrue(Harness.destroyed);
  }

  @Test
  public void everyConfirmPlaysTheConfirmSoundOnce() throws Exception {
    Harness.start();
    SoundPlayer sound = MainCanvas.soundManager;
    openItem(4);
    // Slot 0 holds the confirm sound's player, which the FIRE in openItem started.
    Player first = sound.players[0];
    assertNotNull(first);
    assertEquals(Player.STARTED, first.getState());
    // the sound ends as the emulator ends a MIDI: the player closes and reports the end
    first.close();
    // The listener callback is sent by hand, as it arrives after the player closes; the next
    // confirm must start a new player.
    sound.playerUpdate(first, PlayerListener.END_OF_MEDIA, null);
    assertEquals(Player.CLOSED, first.getState());
    Harness.press(Harness.FIRE);
    assertNotSame(first, sound.players[0]);
    assertEquals(Player.STARTED, sound.players[0].getState());
  }
}
