/*
 * Runs the MIDlet lifecycle: startApp either shows the game canvas or, while
 * VservManager.startMainApp is false, builds a configuration table once and hands it with this
 * MIDlet to a VservManager that calls showAtStart. constructorMainApp creates the display and the
 * MainCanvas and starts the canvas on its own thread; startMainApp needs both set first.
 * destroyApp stops the shared game loop and drops the canvas, and pauseApp only reaches the empty
 * pauseMainApp once startMainApp is true.
 */
package common;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvasBase;
import unnamed.MainCanvas;

public class MainMidlet extends MIDlet {
  private MainCanvas gameCanvas;
  private Display display;
  static Hashtable configHashTable;
  static MIDlet vservMidlet;
  static boolean isStartInstanceRunning;

  /**
   * Uses display and gameCanvas, so constructorMainApp must have run first or this throws a
   * NullPointerException.
   */
  public void startMainApp() {
    display.setCurrent(gameCanvas);
  }

  public void pauseMainApp() {
  }

  public void destroyApp(boolean unconditional) {
    GameCanvasBase.stopLoop();
    gameCanvas = null;
  }

  public void pauseApp() {
    if (!VservManager.startMainApp) {
      return;
    }
    pauseMainApp();
  }

  public void constructorMainApp() {
    display = Display.getDisplay(this);
    gameCanvas = new MainCanvas(this);
    Thread thread;
    (thread = new Thread(gameCanvas)).start();
  }

  protected void startApp() {
    if (VservManager.startMainApp) {
      startMainApp();
      return;
    } else {
      // A second startApp() call while the ad instance is still running is ignored
      if (isStartInstanceRunning) {
        return;
      }

      // Set before the table is built so any later startApp call returns early.
      isStartInstanceRunning = true;

      configHashTable = new Hashtable();
      configHashTable.put("cache", "YOUR_ZONE_ID");
      configHashTable.put("staticAdOnlyOnFailure", "false");
      configHashTable.put("zoneId", "YOUR_ZONE_ID");
      configHashTable.put("viewMandatory", "false");
      configHashTable.put("staticAdPosition", "0");
      configHashTable.put("showAt", "both");
      configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
      configHashTable.put("showAds", "true");

      VservManager startup = new VservManager(this, configHashTable);
      startup.showAtStart();
    }
  }
}
