// Stand-in for common.VservManager, the ad SDK, which is not to be had here. It shows no ad:
// it only starts and ends the game the way the MIDlet expects.
package common;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
  public static boolean startMainApp;
  private MIDlet midlet;

  public VservManager(MIDlet midlet, Hashtable config) {
    this.midlet = midlet;
  }

  public void showAtStart() {
    startMainApp = true;
    ((MainMidlet) midlet).constructorMainApp();
    ((MainMidlet) midlet).startMainApp();
  }

  public void showAtEnd() {
    midlet.notifyDestroyed();
  }
}
