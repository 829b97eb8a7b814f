package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import common.MainMidlet;

/**
 * Starts common.MainMidlet in an in-process, headless MicroEmulator, as the emulator itself does,
 * and plays it: each painted frame is one game step (MainCanvas runs its logic in onPaint).
 */
public final class Harness {
  /**
   * Handed straight to keyPressed, so they must equal the codes the game's canvas compares
   * against; digit keys are passed as their character codes instead, e.g. 48 for 0.
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
  public static MIDlet midlet;
  public static MainCanvas canvas;
  public static String platformUrl;
  public static boolean destroyed;
  private static Image frame;

  /** The record store outlives a run (the JVM keeps it), as the phone's does between two starts. */
  static MemoryRecordStoreManager store() {
    // Kept in the JVM-wide System properties rather than a static field, so the same store is
    // found again even by a freshly loaded copy of this class.
    MemoryRecordStoreManager rsm = (MemoryRecordStoreManager) System.getProperties().get("harness.rsm");
    if (rsm == null) {
      System.getProperties().put("harness.rsm", rsm = new MemoryRecordStoreManager());
    }
    return rsm;
  }

  /** A first start on a phone with no saved data, up to the main menu. */
  public static MainCanvas start() throws Exception {
    // Wipes every store, so the run sees no saved data at all.
    store().deleteStores();
    return startAgain();
  }

  /** Starts the MIDlet over the saved data there is and plays it to the main menu. */
  public static MainCanvas startAgain() throws Exception {
    final MemoryRecordStoreManager rsm = store();
    final java.util.Properties jad = new java.util.Properties();
    // Read from the working directory; getAppProperty answers from this file, and a missing file
    // fails the start with FileNotFoundException.
    jad.load(new java.io.FileInputStream("game.jad"));
    final EmulatorContext context = new EmulatorContext() {
      // Paints nothing when the canvas thread asks: only the test's own paints step the game.
      DisplayComponent display = new DisplayComponent() {
        public void addDisplayRepaintListener(DisplayRepaintListener l) { }
        public void removeDisplayRepaintListener(DisplayRepaintListener l) { }
        public MutableImage getDisplayImage() { return null; }
        public void repaintRequest(int x, int y, int w, int h) { }
      };
      InputMethod input = new J2SEInputMethod();
      DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      FontManager fonts = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() { return display; }
      public InputMethod getDeviceInputMethod() { return input; }
      public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
      public FontManager getDeviceFontManager() { return fonts; }
      public InputStream getResourceAsStream(String name) { return Harness.class.getResourceAsStream(name); }
      // Only records the URL; false tells the MIDlet it need not exit before the request is
      // served.
      public boolean platformRequest(String url) { platformUrl = url; return false; }
    };
    MicroEmulator emulator = new MicroEmulator() {
      public RecordStoreManager getRecordStoreManager() { return rsm; }
      public Launcher getLauncher() { return null; }
      public String getAppProperty(String key) { return jad.getProperty(key); }
      public InputStream getResourceAsStream(String name) { return Harness.class.getResourceAsStream(name); }
      // stop() and the exit test poll this flag; the MIDlet ends on its own thread.
      public void notifyDestroyed(MIDletContext c) { destroyed = true; }
      public void destroyMIDletContext(MIDletContext c) { }
      // 1 grants every permission asked for, so no permission prompt stops the game.
      public int checkPermission(String permission) { return 1; }
      public boolean platformRequest(String url) { platformUrl = url; return false; }
    };
    // The device must be registered before the record store is initialised and before the MIDlet
    // is built, since the game's display and fonts come from DeviceFactory's device.
    J2SEDevice device = new J2SEDevice();
    device.init(context);
    DeviceFactory.setDevice(device);
    rsm.init(emulator);
    MIDletBridge.setMicroEmulator(emulator);
    // Set before new MainMidlet(), whose construction registers with the current thread's context.
    MIDletBridge.setThreadMIDletContext(new MIDletContext());
    midlet = new MainMidlet();
    MIDletBridge.setCurrentMIDlet(midlet);
    MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
    access.startApp();
    DisplayAccess display = access.getDisplayAccess();
    // setCurrent may take effect on another thread; waits up to 500 × 10 ms = 5 s. If the canvas
    // never shows, canvas ends up null or the cast throws.
    for (int i = 0; i < 500 && !(display.getCurrent() instanceof MainCanvas); i++) {
      Thread.sleep(10);
    }
    canvas = (MainCanvas) display.getCurrent();
    // 176 × 208 is the screen size that the tests' pixel coordinates assume.
    frame = Image.createImage(176, 208);
    // Up to 2000 frames until sceneState 6, the main menu; the short sleep lets the game's own
    // threads run. If 6 is never reached it returns anyway, and the caller's state asserts fail.
    for (int i = 0; i < 2000 && state() != 6; i++) {
      paint(1);
      Thread.sleep(2);
    }
    return canvas;
  }

  /** Paints n frames, the game's logic stepping once each. */
  public static void paint(int n) {
    for (int i = 0; i < n; i++) {
      // getGraphics gives a new Graphics each call, so a clip or translate left by one paint does
      // not carry into the next.
      canvas.paint(frame.getGraphics());
    }
  }

  /** Holds a key for n frames, then lets it go and paints one more. */
  public static void press(int keyCode, int n) {
    canvas.keyPressed(keyCode);
    paint(n);
    // The release is followed by one more paint, so the game has seen it before the next press.
    canvas.keyReleased(keyCode);
    paint(1);
  }

  public static void press(int keyCode) {
    press(keyCode, 1);
  }

  /** One ARGB pixel of the last painted frame. */
  public static int pixel(int x, int y) {
    int[] rgb = new int[1];
    frame.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0];
  }

  /** A field of the game's, private ones too: a static one when target is a Class. */
  public static Object field(Object target, String name) throws Exception {
    // A Class target reads a static field of that class, not a field of java.lang.Class. Only
    // fields declared on that exact class are found; inherited ones throw NoSuchFieldException.
    Class type = target instanceof Class ? (Class) target : target.getClass();
    java.lang.reflect.Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(target instanceof Class ? null : target);
  }

  /** MainCanvas.sceneState, the screen shown in the menus' phase. */
  public static int state() throws Exception {
    // sceneState is a byte field; the Byte cast fails if its type changes.
    return ((Byte) field(MainCanvas.class, "sceneState")).intValue();
  }

  /** Stops the game loop and waits for the ad stand-in to end the MIDlet, before another test starts. */
  public static void stop() throws InterruptedException {
    GameCanvasBase.stopLoop();
    // Waits at most 100 × 10 ms; a null canvas means nothing was started, so it does not wait.
    for (int i = 0; i < 100 && canvas != null && !destroyed; i++) {
      Thread.sleep(10);
    }
  }
}
