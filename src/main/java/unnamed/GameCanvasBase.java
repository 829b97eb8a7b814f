/*
 * Runs the game loop and keeps key state for a full-screen canvas that reports a fixed size of 176
 * by 208. run requests a repaint about every 20 ms, which reaches the subclass through onPaint,
 * and then polls key events. keyPressed and keyReleased translate key codes and game actions into
 * bits in static masks that getKeyStates, releaseKeys and resetKeys read or clear under the class
 * lock, so every instance shares them. When stopLoop clears running, the loop ends, and run builds
 * a configuration table once and calls showAtEnd on a VservManager made from it.
 */
package unnamed;

import common.VservManager;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * 
 * 程序绘制
 * 定义GameCanvasBase类
 * 继承GameCanvas的抽象画布基类，负责主循环与按键状态
 * 
 */
public abstract class GameCanvasBase extends GameCanvas implements Runnable, CommandListener
{
	// Cached key states (polled from system)
	private static int pressedEvents;
	/**
	 * pressedEvents and releasedEvents record one bit per key event since the last poll, while
	 * keyStates holds the keys currently down.
	 */
	private static int releasedEvents;
	private static int keyStates;
	// Keys operations
	private static final int NUM_0 = 1;
	/**
	 * Each constant is a single bit so several keys can be held in one int; the soft keys and
	 * CLEAR_KEY skip bit 21 (0x200000).
	 */
	private static final int NUM_1 = 2;
	private static final int NUM_2 = 4;
	private static final int NUM_3 = 8;
	private static final int NUM_4 = 16;
	private static final int NUM_5 = 32;
	private static final int NUM_6 = 64;
	private static final int NUM_7 = 128;
	private static final int NUM_8 = 256;
	private static final int NUM_9 = 512;
	private static final int STAR = 1024;
	private static final int POUND = 2048;
	private static final int UP = 4096;
	private static final int DOWN = 8192;
	private static final int LEFT = 16384;
	private static final int RIGHT = 32768;
	private static final int OK = 65536;
	private static final int GAME_A_KEY = 131072;
	private static final int GAME_B_KEY = 262144;
	private static final int GAME_C_KEY = 524288;
	private static final int GAME_D_KEY = 1048576;
	private static final int LEFT_SOFT = 0x400000;
	private static final int RIGHT_SOFT = 0x800000;
	private static final int CLEAR_KEY = 0x1000000;
	public static boolean enabled = false;
	boolean ready = false;
	/**
	 * Fixed logical size returned by getWidth and getHeight in place of the canvas's real size.
	 */
	private static int screenWidth = 176;
	private static int screenHeight = 208;
	private static boolean running;
	public static MIDlet midlet;
	public static GameCanvasBase instance;
	public static long frameDuration = 0;
	private long startTime = 0;
	private long lastTime = 0;
	private boolean startedFlag = false;
	static Hashtable configHashTable;
	static MIDlet vservMidlet;
	/**
	 * Makes the end-of-run work happen at most once even if run finishes more than once.
	 */
	static boolean isEndInstanceRunning;

	public GameCanvasBase(MIDlet midlet) {
		super(false);
		// Use full screen mode
		setFullScreenMode(true);
		screenWidth = 176;
		screenHeight = 208;
		running = true;
		GameCanvasBase.midlet = midlet;
		GameCanvasBase.instance = this;
		
		Display.getDisplay(midlet);
	}
	
	public void commandAction(Command c, Displayable d) {
		// -6 左软键，-7 右软键
		if (c == null)
			keyPressed(-6);
		else if (c == null)
			keyPressed(-7);
	}
	
	public void run() {
		long currentTime = 0;
		while (running) {
			currentTime = System.currentTimeMillis();

			try {
				//调用repaint()刷新，触发paint()
				repaint();
				// Keys are polled after the sleep, so press and release events that arrive during
				// the sleep are folded in before the next repaint; any exception here is swallowed
				// and the loop goes on.
				Thread.yield();
				Thread.sleep(20);	//控制循环间隔
				//轮询按键事件
				processKeyEvent(0, 0, KEY_EVENT_POLL);
			} catch (Exception e) {
			}
			
			//本帧耗时不足5毫秒时补足休眠
			frameDuration = System.currentTimeMillis() - currentTime;
			// frameDuration includes the 20 ms sleep above; this branch tops an iteration up to 5
			// ms, for example 3 ms measured sleeps another 2, and an interrupted top-up skips
			// straight to the next iteration.
			if (frameDuration < 5) {
				try {
					System.out.println("  x " + (5 - frameDuration));
					Thread.sleep(5 - frameDuration);
				} catch (Exception ex) {
					continue;
				}
			}else{
				Thread.yield();
			}
		}
		vservMidlet = midlet;
		
		// Only the first run to get here builds the table and calls showAtEnd; later ones return
		// at once.
		if (isEndInstanceRunning) {
			return;
		}
		isEndInstanceRunning = true;
		configHashTable = new Hashtable();
		configHashTable.put("cache", "YOUR_ZONE_ID");
		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("viewMandatory", "false");
		configHashTable.put("zoneId", "YOUR_ZONE_ID");
		configHashTable.put("showAt", "both");
		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("staticAdPosition", "0");
		configHashTable.put("showAds", "true");
		VservManager vservManager = new VservManager(vservMidlet, configHashTable);
		vservManager.showAtEnd();
	}

	/**
	 * Called when the Graphics context of the canvas is available. Derived classes should implement drawing
	 * instructions in place of this.
	 */
	protected void onPaint(Graphics g)
	{
	}

	protected void pointerDragged(int x, int y)
	{
		super.pointerDragged(x, y);
	}

	protected void pointerPressed(int x, int y)
	{
		super.pointerPressed(x, y);
	}

	protected void pointerReleased(int x, int y)
	{
		super.pointerReleased(x, y);
	}

	protected void hideNotify()
	{
	}

	protected void keyPressed(int keyCode)
	{
		int gameAction = 0;
		try {
			// getGameAction throws IllegalArgumentException for invalid key codes; gameAction then
			// stays 0 and only the key code is mapped.
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {
		}

		processKeyEvent(keyCode, gameAction, KEY_EVENT_PRESSED);
	}

	protected void keyReleased(int keyCode)
	{
		int gameAction = 0;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {
		}

		processKeyEvent(keyCode, gameAction, KEY_EVENT_RELEASED);
	}

	protected void showNotify()
	{
	}
	
	/**
	 * Overrides GameCanvas so callers get this class's mask, including soft and number keys,
	 * rather than the platform's key states.
	 */
	public final int getKeyStates() {
		
		return keyStates;
		
	}
	
	/**
	 * Drops the given keys from the held mask, discards all pending press events and makes the
	 * given keys the release events, so the next poll also clears them from any press recorded
	 * before it.
	 */
	public static synchronized void releaseKeys(int keys) {
		
		keyStates &= ~keys;
		pressedEvents = 0;
		releasedEvents = keys;
	}

	/**
	 * Clears every mask, so a key that was just acted on is not seen again on the next frame.
	 */
	public static synchronized void resetKeys() {
		keyStates = 0;
		pressedEvents = 0;
		releasedEvents = 0;
	}
	
	private static final int KEY_EVENT_PRESSED = 1;
	private static final int KEY_EVENT_RELEASED = 2;
	private static final int KEY_EVENT_POLL = 3;

	private static synchronized void processKeyEvent(int keyCode, int gameAction, int event)
	{
		// Each key yields two bits: changedState goes into the held mask and keyEvent into the
		// event masks. Number keys 2, 4, 5, 6 and 8 are held as UP, LEFT, OK, RIGHT and DOWN while
		// their events stay NUM_2 and so on.
		int changedState = 0;
		int keyEvent = 0;
		switch (keyCode) {
		case -8:
			changedState = CLEAR_KEY;
			keyEvent = CLEAR_KEY;
			break;
		case -7:
			changedState = RIGHT_SOFT;
			keyEvent = RIGHT_SOFT;
			break;
		case -6:
			changedState = LEFT_SOFT;
			keyEvent = LEFT_SOFT;
			break;
		case Canvas.KEY_POUND:
			changedState = POUND;
			keyEvent = POUND;
			break;
		case Canvas.KEY_STAR:
			changedState = STAR;
			keyEvent = STAR;
			break;
		case Canvas.KEY_NUM0:
			changedState = NUM_0;
			keyEvent = NUM_0;
			break;
		case Canvas.KEY_NUM1:
			changedState = NUM_1;
			keyEvent = NUM_1;
			break;
		case Canvas.KEY_NUM2:
			changedState = UP;
			keyEvent = NUM_2;
			break;
		case Canvas.KEY_NUM3:
			changedState = NUM_3;
			keyEvent = NUM_3;
			break;
		case Canvas.KEY_NUM4:
			changedState = LEFT;
			keyEvent = NUM_4;
			break;
		case Canvas.KEY_NUM5:
			changedState = OK;
			keyEvent = NUM_5;
			break;
		case Canvas.KEY_NUM6:
			changedState = RIGHT;
			keyEvent = NUM_6;
			break;
		case Canvas.KEY_NUM7:
			changedState = NUM_7;
			keyEvent = NUM_7;
			break;
		case Canvas.KEY_NUM8:
			changedState = DOWN;
			keyEvent = NUM_8;
			break;
		case Canvas.KEY_NUM9:
			changedState = NUM_9;
			keyEvent = NUM_9;
			break;
		default:
			;
		}
		
		// 未识别的键码才按游戏动作处理
		if (keyEvent == 0 && gameAction != 0) {
			switch (gameAction) {

			case Canvas.UP:
				changedState = UP;
				keyEvent = UP;
				break;
			case Canvas.LEFT:
				changedState = LEFT;
				keyEvent = LEFT;
				break;
			case Canvas.RIGHT:
				changedState = RIGHT;
				keyEvent = RIGHT;
				break;
			case Canvas.DOWN:
				changedState = DOWN;
				keyEvent = DOWN;
				break;
			case Canvas.FIRE:
				changedState = OK;
				keyEvent = OK;
				break;
			case Canvas.GAME_A:
				changedState = GAME_A_KEY;
				keyEvent = GAME_A_KEY;
				break;
			case Canvas.GAME_B:
				changedState = GAME_B_KEY;
				keyEvent = GAME_B_KEY;
				break;
			case Canvas.GAME_C:
				changedState = GAME_C_KEY;
				keyEvent = GAME_C_KEY;
				break;
			case Canvas.GAME_D:
				changedState = GAME_D_KEY;
				keyEvent = GAME_D_KEY;
				break;
			default:
				;
			}
		}
		switch (event) {

		case KEY_EVENT_PRESSED:
			// Presses only set bits and releases only clear them, so a repeated press of a held
			// key leaves the masks unchanged.
			pressedEvents |= keyEvent;
			if (changedState != 0) {
				keyStates |= changedState;
			}
			break;
		case KEY_EVENT_RELEASED:
			releasedEvents |= keyEvent;
			if (changedState != 0) {
				keyStates &= ~changedState;
			}
			break;
		case KEY_EVENT_POLL:
			// A poll removes every key released since the last poll from the press events, so a
			// press stays visible until its release has been polled; the release events then start
			// empty.
			pressedEvents &= ~releasedEvents;
			releasedEvents = 0;
			break;
		default:
			;
		}
	}

	public final int getWidth()
	{
		return screenWidth;
	}

	public final int getHeight()
	{
		return screenHeight;
	}

	/**
	 * paint forwards to onPaint, which subclasses override; the base version draws nothing.
	 */
	public void paint(Graphics g) {
		onPaint(g);
	}

	/**
	 * The loop ends only after its current iteration finishes, and run then goes on to the
	 * end-of-run calls.
	 */
	public static void stopLoop() {
		running = false;
	}
}
