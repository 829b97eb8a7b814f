/*
 * Runs the whole game from one canvas. Static fields hold the current scene, the shared CarConfig
 * save data and the race world, so screen objects and helper threads can read and change them.
 * onPaint branches on phase: 0 starts a loader thread, 1 paints the menu scene chosen by
 * sceneState, and 2 loads and then plays a race, using loadProgress as its step counter.
 * changeState is the one place a scene is entered: it builds that scene's screen object and, for
 * the results scene, settles records, money and prize cars. Each screen reports that it is done
 * through its own flag, after which the canvas drops the object, usually clears cached text
 * images, and enters nextState.
 */
package unnamed;

import com.qq.sms.QQSMS;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all game-flow state is static, so a second instance of this canvas would share the same
 * scene, world and screens.
 */
public final class MainCanvas extends GameCanvasBase implements Screen {
   public static int screenWidth2;
   public static int screenHeight2;
   public static byte stageId;
   /**
    * Current scene id; it is written only by changeState and read by paintState, which runs only
    * in phase 1.
    */
   private static byte sceneState;
   /**
    * Scene that a finishing screen asks to enter; -1 means none. changeState does not reset it, so
    * a value stays until some screen writes another.
    */
   public static byte nextState = -1;
   /**
    * Top-level mode read by onPaint: 0 waits for the loader thread, 1 runs menu scenes, and 2
    * loads and plays a race. changeState sets 1 for every scene except 17.
    */
   public static byte phase;
   private static int stateTimer;
   public static CarConfig gameData = null;
   public static GameWorld gameWorld = null;
   private static LevelLoader levelLoader = null;
   private static int halfHeight;
   private static int eighthHeight;
   private static int halfWidth;
   public static SoundPlayer soundManager;
   public static TextMetrics fontManager;
   /**
    * Race loading counter used by phase 2: 0 to 100 in steps of 10 while loading, 200 and 300 for
    * the waiting and tip screens, and 400 upward once the race runs.
    */
   public static int loadProgress = 0;
   private int blinkPeriod = 20;
   /**
    * Set from the UNITYDEMOMODE application property; in demo mode the splash skips the menus and
    * starts a race directly.
    */
   private static boolean demoMode = false;
   private static LoadingScreen loadingScreen;
   public static boolean inputLocked = false;
   private long frameStartTime = 0L;
   private long frameEndTime = 0L;
   private boolean hidden = false;
   private static TipScreen tipScreen;
   /**
    * Race overlay mode: -1 none, 0 pause screen with the world frozen, 1 world still ticking while
    * paused, with only two key bits passed on.
    */
   public static int subState = -1;
   public static int lineHeight = 19;
   private Thread loaderThread = null;
   private static Thread initThread = null;
   private int frameCounter = 0;
   /**
    * Car indexes per race slot: entry 0 is the player's car and entries 1 to 3 are the AI cars,
    * used by loadLevel as indexes into gameData.carNames.
    */
   public static int[] levelSlots = new int[]{-1, -1, -1, -1};
   private boolean loaded = false;
   private static MainMenu mainMenu;
   private static AwardsScreen awardsScreen;
   private static TextDisplayState storyScreen;
   private static OptionsScreen optionsScreen;
   private static Config2 pauseMenu;
   /**
    * Argument handed to the Config2 pause menu when scene 16 is entered.
    */
   public static int pauseChoice = -1;
   private static DifficultyScreen difficultyScreen;
   public static boolean newBest = false;
   public static int totalScore = 0;
   /**
    * Per-race score parts handed to the result screen; entry 4 also collects the record reward.
    */
   public static int[] scores = new int[5];
   private static RaceResultScreen resultScreen;
   /**
    * Selects which ConfirmDialog scene 18 builds: 1 or 2.
    */
   public static int confirmMode = -1;
   /**
    * Scene recorded by the continue menu (24) when it opens confirm mode 2.
    */
   public static byte confirmReturnState;
   private static ConfirmDialog confirmDialog;
   private static TutorialScreen tutorialScreen;
   private static ContinueScreen continueScreen;
   private static int ticks = 0;
   private static PauseScreen pauseScreen;
   /**
    * Splash timeout bookkeeping: needStartTime makes the first splash frame record startTime, and
    * lastFrameTime is stamped on every splash frame. showNotify moves startTime forward by the
    * hidden time, so time spent hidden does not count toward the 10-second limit.
    */
   private boolean needStartTime = true;
   private long startTime;
   private long lastFrameTime;
   /**
    * Paints counted in scene 0; at 30 the second logo replaces the first, and at 60 the scene
    * ends.
    */
   private int fadeFrames = 0;
   private static Image logoImage;
   private static Image nextLogo;
   private static Image qqLogo;
   /**
    * Background colour behind the first logo; scene 0 switches it to white when it shows the
    * second logo.
    */
   private int fadeColor = 16748544;
   private boolean loadingStarted;
   private Image splashImage;
   private int frameColor = 16711680;
   private boolean blinkOn = true;
   private static CityMapScene cityMap = null;
   private static ShopScreen shopScreen = null;
   public static int shopMode = -1;
   private static CarSelectScreen carSelectScreen = null;
   private static TuningShopScreen tuningShopScreen;
   public static int[] pendingIds = new int[2];
   private Font uiFont;
   /**
    * 0 uses per-track records and prize cars in changeState; 1 uses the shorter result screen and
    * the playerRank check during play.
    */
   public static int gameMode = 0;

   /**
    * Reads the demo flag, caches the screen size, and prepares the shared sound player and text
    * metrics; no level data is loaded here.
    */
   public MainCanvas(MIDlet owner) {
      super(owner);
      String demoFlag;
      // The demo flag is on only when the property is exactly Y.
      if((demoFlag = GameCanvasBase.midlet.getAppProperty("UNITYDEMOMODE")) != null && demoFlag.equals("Y")) {
         demoMode = true;
      }

      // the MIDlet identity string is built but its result is not used
      new StringBuffer().append(owner.getAppProperty("MIDlet-Name")).append("~").append("v").append(owner.getAppProperty("MIDlet-Version")).append("~").append(owner.getAppProperty("MIDlet-Vendor")).toString();
      // The size is read once here. Every layout uses these cached values, and a second layout is
      // chosen when the width is exactly 240.
      screenWidth2 = this.getWidth();
      screenHeight2 = this.getHeight();
      phase = 0;
      // In MIDP Font constants this is face 0 (system), style 1 (bold), size 8 (small).
      this.uiFont = Font.getFont(0, 1, 8);
      SoundPlayer player = soundManager = new SoundPlayer();
      String[] files = StringTable.soundFiles;
      String[] types = StringTable.soundTypes;
      // The sound tables are copied only when both exist and have the same length, with one Player
      // slot per file; otherwise the player keeps the fields its constructor gave it.
      if(files != null && types != null && files.length == types.length) {
         player.sourceNames = new String[files.length];
         System.arraycopy(files, 0, player.sourceNames, 0, files.length);
         player.mimeTypes = new String[types.length];
         System.arraycopy(types, 0, player.mimeTypes, 0, types.length);
         player.players = new Player[player.sourceNames.length];
         player.enabled = true;
      }

      // Glyph metrics and images come from /font.dat; screens empty its image cache as they close.
      fontManager = new TextMetrics("/font.dat");
   }

   /**
    * Paints the race loading screen from loadProgress: a black background, the bar background, the
    * bar cut to the percentage, and blinking dots. The LoadingScreen is built lazily, and onPaint
    * drops it at 100.
    */
   private static void drawLoading(Graphics g) {
      if(loadingScreen == null) {
         loadingScreen = new LoadingScreen();
      }

      LoadingScreen screen = loadingScreen;
      int progress = loadProgress;
      g.setClip(0, 0, screenWidth2, screenHeight2);
      g.setColor(0);
      g.fillRect(0, 0, screenWidth2, screenHeight2);
      // Vertical positions move lower when the width is 240; all other widths use the first set.
      int barY = 170;
      if(screenWidth2 == 240) {
         barY = 280;
      }

      g.drawImage(screen.loadingBarBg, 0, barY, 20);
      // Only the left part of the bar is drawn. A 200-pixel bar at progress 40 shows 200*40/100 =
      // 80 pixels.
      DrawUtil.drawRegion(g, 0, barY, screen.loadingBar, 0, 0, screen.loadingBar.getWidth() * progress / 100, screen.loadingBar.getHeight(), 20);
      int textY = 142;
      if(screenWidth2 == 240) {
         textY = 252;
      }

      g.setColor(16777215);
      g.setFont(screen.font);
      g.drawString("读取中", screenWidth2 / 2, textY, 17);
      textY = 185;
      if(screenWidth2 == 240) {
         textY = 295;
      }

      g.drawString("请稍候", screenWidth2 / 2 - 35, textY, 20);
      // Dots appear only when progress is a multiple of 20. onPaint draws before adding 10, so the
      // dots alternate on and off between loading steps.
      if(progress % 20 == 0) {
         g.drawString("……", screenWidth2 / 2 + 15, textY, 20);
      }

   }

   /**
    * Clears the whole screen every frame, then branches on phase. Menu painting happens only in
    * phase 1, and race loading and play only in phase 2.
    */
   protected final void onPaint(Graphics g) {
      g.setClip(0, 0, screenWidth2, screenHeight2);
      g.setColor(0);
      g.fillRect(0, 0, screenWidth2, screenHeight2);
      switch(phase) {
      case 0:
         // The first phase-0 paint starts LoaderRunnable. Later paints show a wait message while
         // loaderThread stays set; restart clears it.
         if(this.loaderThread != null) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth2, screenHeight2);
            g.setColor(16777215);
            g.drawString("请稍候...", screenWidth2 / 2, screenHeight2 / 2 - 20, 17);
         } else {
            this.loaderThread = new Thread(new LoaderRunnable(this));
            this.loaderThread.start();
         }
         break;
      case 1:
         this.paintState(g);
         break;
      case 2:
         // Each loading frame runs one loadStep with the new progress, so the world sees 10, 20
         // and so on up to 100: ten steps. The frame where progress is still 0 first calls
         // loadLevel, which builds the world and the loader.
         if(loadProgress <= 100) {
            if(loadProgress == 0) {
               loadLevel();
            }

            drawLoading(g);
            // The step is timed and the frame is padded to one second: a step taking 300 ms then
            // sleeps 700 ms. Loading therefore takes at least ten seconds in total.
            this.frameStartTime = System.currentTimeMillis();
            loadProgress += 10;
            gameWorld.loadStep(levelLoader, loadProgress);
            this.frameEndTime = System.currentTimeMillis();
            if(this.frameEndTime - this.frameStartTime < 1000L) {
               try {
                  Thread.sleep(1000L - (this.frameEndTime - this.frameStartTime));
               } catch (Exception e) {
                  ;
               }
            }

            // At 100 the counter jumps straight to 300, passing over the 200 wait screen, and the
            // loading screen is freed to make way for the tip screen.
            if(loadProgress == 100) {
               loadProgress = 300;
               loadingScreen = null;
               if(tipScreen == null) {
                  tipScreen = new TipScreen();
               }
            }
         } else if(loadProgress == 200) {
            drawLoading(g);
            if((this.getKeyStates() & 65536) != 0) {
               GameCanvasBase.resetKeys();
               loadProgress = 300;
            }
         } else if(loadProgress == 300) {
            tipScreen.drawTip(g);
            if((this.getKeyStates() & 65536) != 0) {
               GameCanvasBase.resetKeys();
               soundManager.release();
               tipScreen = null;
               fontManager.imageCache.clear();
               loadProgress = 400;
            }
         } else if(loadProgress >= 400) {
            // Once the charge count differs from Config2.requiredCount[0], loadProgress counts up
            // from 400 and the check fires at 402, two frames after play begins; after that it
            // keeps climbing and the check fires again every frame.
            if(gameData.bonusCounts[0] != Config2.requiredCount[0] && ++loadProgress >= 402) {
               switch(gameMode) {
               case 0:
                  if(gameData.currentTrack == 1) {
                     pauseChoice = 0;
                     changeState((byte)16);
                  }
                  break;
               case 1:
                  if(gameData.playerRank >= 2) {
                     pauseChoice = 0;
                     changeState((byte)16);
                  }
               }
            }

            // An exit request from the world ends the race: loadProgress returns to 0, the world
            // is freed and the keys are reset.
            if(!gameWorld.exitRequested) {
               // Key bit 4194304 opens the pause screen only when no overlay is up and the player
               // can act; during the intro the key is simply swallowed.
               if((this.getKeyStates() & 4194304) != 0 && !GameWorld.paused && subState == -1) {
                  if(!gameWorld.player.busy && !GameWorld.introPlaying && gameWorld.controlsEnabled) {
                     GameCanvasBase.resetKeys();
                     GameWorld.setPaused(true);
                     subState = 0;
                     pauseScreen = new PauseScreen();
                  }

                  if(GameWorld.introPlaying) {
                     GameCanvasBase.resetKeys();
                  }
               }

               // Key bit 8388608 opens the shop in mode 2 under the same conditions. Scene 30
               // switches phase to 1, and runShopScreen returns to phase 2 when the shop closes
               // with no nextState.
               if((this.getKeyStates() & 8388608) != 0 && !GameWorld.paused && subState == -1 && !gameWorld.player.busy && !GameWorld.introPlaying && gameWorld.controlsEnabled) {
                  shopMode = 2;
                  changeState((byte)30);
                  GameCanvasBase.resetKeys();
               }

               // In sub-state 0 the world is not ticked, so the race stays frozen under the pause
               // screen. In sub-state 1 the world still ticks, but it sees keys only while bit
               // 65536 or 8388608 is down; otherwise it gets 0.
               if(GameWorld.paused) {
                  if(subState == 0) {
                     this.runPauseScreen(g);
                     return;
                  }

                  if(subState == 1) {
                     int keys = 0;
                     if((this.getKeyStates() & 65536) != 0 || (this.getKeyStates() & 8388608) != 0) {
                        keys = this.getKeyStates();
                     }

                     gameWorld.tick(g, keys);
                     return;
                  }
               } else {
                  gameWorld.tick(g, this.getKeyStates());
               }
            } else {
               loadProgress = 0;
               releaseGameWorld();
               GameCanvasBase.resetKeys();
            }
         }
      }

   }

   /**
    * Recomputes the half and eighth sizes used by the splash layout. It then enters scene 0, which
    * loads the two logos and sets phase 1, and clears loaderThread so a later phase-0 paint starts
    * a new loader.
    */
   public final void restart() {
      halfHeight = screenHeight2 >> 1;
      eighthHeight = screenHeight2 >> 3;
      halfWidth = screenWidth2 >> 1;
      changeState((byte)0);
      this.loaderThread = null;
   }

   /**
    * Runs InitRunnable on its own thread; scene 29 polls initThread and moves on when it becomes
    * null.
    */
   private void startInitThread() {
      (initThread = new Thread(new InitRunnable(this))).start();
   }

   /**
    * Fills gameData and adjusts the pay settings from the SMS helper's fee mode. Clearing
    * initThread at the end is the signal scene 29 waits for, so it has to stay the last step.
    */
   public static void initGameData() {
      gameData = CarConfig.getInstance();
      // Fee mode 0 replaces Config2.requiredCount and perMessagePrice with fixed tables; any other
      // mode keeps the existing ones.
      int feeMode = new QQSMS(GameCanvasBase.midlet).getFeeMode();
      if(feeMode == 0) {
         Config2.requiredCount = new int[]{2, 1, 1};
         Config2.perMessagePrice = new int[]{2, 2, 2};
      }

      initThread = null;
   }

   /**
    * Pause menu (scene 16), built with pauseChoice. When it is done it goes to nextState, or else
    * sets phase 2 so the race view continues without a changeState call.
    */
   private void runPauseMenu(Graphics g) {
      pauseMenu.render(g, this.getKeyStates());
      if(pauseMenu.done) {
         pauseMenu = null;
         if(nextState != -1) {
            changeState(nextState);
         } else {
            phase = 2;
         }
      }

   }

   /**
    * Scrolling help text (scene 20). It draws the frame and soft key, paints the visible lines in
    * a clipped window, handles the scroll and exit keys, and leaves when the exit animation ends.
    */
   private void runTutorial(Graphics g) {
      TutorialScreen screen = tutorialScreen;
      int keys = this.getKeyStates();
      g.setFont(screen.font);
      g.drawImage(screen.background, screenWidth2 / 2, screenHeight2 / 2, 3);
      g.drawImage(screen.titleImage, screenWidth2 / 2, 22, 3);
      g.drawImage(screen.softKeyImage, screenWidth2, screenHeight2 - 1, 40);
      screen.rightSoft.drawAt(g, screenWidth2 - 8, screenHeight2 - 9);
      if(screen.exitRequested) {
         // Exit waits until the soft-key animation reaches its last frame, then targets the main
         // menu (6); until then the animation advances one frame per paint.
         if(screen.rightSoft.frame >= screen.rightSoft.frameCount - 1) {
            nextState = 6;
            screen.pressed = true;
         }

         screen.rightSoft.updateAnimation();
      }

      // Text is clipped to a window that starts at x 5 and textTop, is screenWidth2 - 2*marginLeft
      // wide, and is viewHeight tall.
      g.setClip(5, screen.textTop, screenWidth2 - screen.marginLeft * 2, screen.viewHeight);

      for(int line = 0; line < screen.totalLines; ++line) {
         // Only lines that overlap the visible window between scrollOffset and
         // scrollOffset+viewHeight are drawn; the loop stops at the first line below the window.
         if(line * screen.lineHeight + screen.lineHeight >= screen.scrollOffset) {
            if(line * screen.lineHeight > screen.viewHeight + screen.scrollOffset) {
               break;
            }

            g.setColor(16777215);
            g.drawString(screen.lines[line], 5, screen.textTop + line * screen.lineHeight - screen.scrollOffset, 20);
         }
      }

      g.setClip(0, 0, screenWidth2, screenHeight2);
      // Each scroll key press moves by maxScroll pixels. Up moves only while the offset is
      // positive, and down only while the next step stays within totalLines*lineHeight.
      if((keys & 4096) != 0) {
         GameCanvasBase.resetKeys();
         if(screen.scrollOffset > 0) {
            screen.scrollOffset -= screen.maxScroll;
         }
      }

      if((keys & 8192) != 0) {
         GameCanvasBase.resetKeys();
         if(screen.scrollOffset + screen.maxScroll < screen.totalLines * screen.lineHeight) {
            screen.scrollOffset += screen.maxScroll;
         }
      }

      if((keys & 8388608) != 0) {
         GameCanvasBase.resetKeys();
         screen.exitRequested = true;
      }

      // This check runs after the key handling, so an exit that completes in this frame is acted
      // on in the same frame, with nextState already 6.
      if(tutorialScreen.pressed) {
         fontManager.imageCache.clear();
         tutorialScreen = null;
         if(nextState != -1) {
            changeState(nextState);
         }
      }

   }

   /**
    * Continue menu (scene 24) with two items: 0 goes on to the city map (7), and 1 opens confirm
    * mode 2 with 24 stored as the return scene.
    */
   private void runContinueMenu(Graphics g) {
      ContinueScreen screen = continueScreen;
      int keys = this.getKeyStates();
      g.drawImage(screen.background, screenWidth2 / 2, screenHeight2 / 2, 3);
      g.drawImage(screen.softkeyImage, 0, screenHeight2 - 1, 36);
      screen.softkeyAnim.drawAt(g, 8, screenHeight2 - 9);
      // A chosen item takes effect only after the soft-key animation reaches its last frame.
      if(screen.closing) {
         if(screen.softkeyAnim.frame >= screen.softkeyAnim.frameCount - 1) {
            switch(screen.selection) {
            case 0:
               nextState = 7;
               break;
            case 1:
               confirmMode = 2;
               confirmReturnState = 24;
               nextState = 18;
            }

            screen.finished = true;
         }

         screen.softkeyAnim.updateAnimation();
      }

      g.setColor(33016);
      // Arrow heights per item, with a lower pair for width 240; selection indexes this array, so
      // it has to stay 0 or 1.
      int[] arrowYs = new int[]{110, 139};
      if(screenWidth2 == 240) {
         arrowYs = new int[]{189, 218};
      }

      int rightArrowX = screenWidth2 - 15;
      screen.leftArrow.drawAt(g, 15, arrowYs[screen.selection]);
      screen.rightArrow.drawAt(g, rightArrowX, arrowYs[screen.selection]);
      screen.leftArrow.updateAnimation();
      screen.rightArrow.updateAnimation();
      fontManager.drawWrapped(g, "继续游戏", screen.itemPositions[0][0], screen.itemPositions[0][1], 60, 20, true, 16777215, 20);
      fontManager.drawWrapped(g, "重新开始", screen.itemPositions[1][0], screen.itemPositions[1][1], 60, 20, true, 16777215, 20);
      // Four full-width lines frame the selected item: offsets -6 and 20 use outerColor, and -4
      // and 18 use innerColor. For an item at y 100 the lines fall at 94, 96, 118 and 120.
      int selectedY = screen.itemPositions[screen.selection][1];
      int[] lineOffsets = new int[]{-6, -4, 18, 20};
      int outerColor = 295676;
      int innerColor = 5041916;
      // the highlight colours swap every 15 frames
      if((screen.blinkTimer < 0 || screen.blinkTimer >= 15) && screen.blinkTimer >= 15 && screen.blinkTimer < 30) {
         int swap = outerColor;
         outerColor = innerColor;
         innerColor = swap;
      }

      for(int i = 0; i < 4; ++i) {
         if(i != 0 && i != 3) {
            g.setColor(innerColor);
         } else {
            g.setColor(outerColor);
         }

         g.drawLine(0, selectedY + lineOffsets[i], screenWidth2, selectedY + lineOffsets[i]);
      }

      // blinkTimer runs from 0 to 29 and then wraps to 0.
      ++screen.blinkTimer;
      if(screen.blinkTimer == 30) {
         screen.blinkTimer = 0;
      }

      // 4259840 is bits 4194304 and 65536 together, so either key confirms.
      if((keys & 4259840) != 0) {
         GameCanvasBase.resetKeys();
         screen.closing = true;
      }

      // Key bits 4096 and 8192 both just toggle between the two items.
      if((keys & 4096) != 0) {
         screen.selection = screen.selection == 0?1:0;
         GameCanvasBase.resetKeys();
      }

      if((keys & 8192) != 0) {
         screen.selection = screen.selection == 0?1:0;
         GameCanvasBase.resetKeys();
      }

      if(continueScreen.finished) {
         fontManager.imageCache.clear();
         continueScreen = null;
         if(nextState != -1) {
            changeState(nextState);
         }
      }

   }

   /**
    * Runs the pause screen, both during a race (sub-state 0) and as scene 17. When it finishes,
    * subState goes back to -1 and the screen's glyph images are cleared.
    */
   private void runPauseScreen(Graphics g) {
      inputLocked = false;
      pauseScreen.draw(g, this.getKeyStates());
      if(pauseScreen.finished) {
         subState = -1;
         fontManager.imageCache.clear();
         pauseScreen = null;
      }

      // Any popup in the world is marked finished, with its timer reset, on every pause frame, so
      // a popup does not outlast the pause.
      if(gameWorld != null) {
         if(gameWorld.popup != null) {
            gameWorld.popup.finished = true;
            gameWorld.popupTimer = 0;
         }
      }
   }

   /**
    * Shop (scene 30). If it closes with no nextState, shop mode 1 reopens the pause screen with
    * the world paused, and phase 2 resumes the race view in either case.
    */
   private void runShopScreen(Graphics g) {
      shopScreen.render(g, this.getKeyStates());
      if(shopScreen.finished) {
         shopScreen = null;
         if(nextState != -1) {
            changeState(nextState);
            return;
         }

         if(shopMode == 1) {
            subState = 0;
            GameWorld.setPaused(true);
            pauseScreen = new PauseScreen();
         }

         phase = 2;
      }

   }

   /**
    * Paints the scene named by sceneState. Several ids have no drawing of their own and show only
    * the black background from onPaint.
    */
   private void paintState(Graphics g) {
      g.setFont(this.uiFont);
      switch(sceneState) {
      case 0:
         g.setColor(this.fadeColor);
         g.fillRect(0, 0, screenWidth2, screenHeight2);
         g.drawImage(logoImage, screenWidth2 / 2, screenHeight2 / 2, 3);
         // fadeFrames counts paints: frame 30 swaps in the second logo on white, and frame 60
         // drops it and enters loading scene 29.
         if(this.fadeFrames == 30) {
            qqLogo = null;
            logoImage = nextLogo;
            nextLogo = null;
            this.fadeColor = 16777215;
         } else if(this.fadeFrames == 60) {
            logoImage = null;
            changeState((byte)29);
         }

         ++this.fadeFrames;
         return;
      case 1:
      case 2:
      case 3:
      case 4:
      case 11:
      case 14:
      case 19:
      case 21:
      case 22:
      case 23:
      case 25:
      case 27:
      // These ids, and any unknown id, draw nothing beyond the cleared screen.
      default:
         return;
      case 5:
         // Nothing is drawn while the canvas is hidden, and the blink counter does not advance.
         if(this.hidden) {
            return;
         }

         // The splash image is loaded on first use and dropped when the scene ends.
         if(this.splashImage == null) {
            this.splashImage = ImageCache.loadImage("splash");
         }

         Image splash = this.splashImage;
         g.setColor(16777215);
         g.fillRect(0, 0, screenWidth2, screenHeight2);
         g.drawImage(splash, halfWidth, halfHeight, 3);
         if(this.needStartTime) {
            this.startTime = System.currentTimeMillis();
            this.needStartTime = false;
         }

         this.lastFrameTime = System.currentTimeMillis();
         // The splash ends after 10 seconds of visible time or on key bit 65536. In demo mode the
         // player gets the first unlocked car and the race loads at once; setting phase 2
         // overrides the phase 1 that changeState just set.
         if(this.lastFrameTime - this.startTime > 10000L || (this.getKeyStates() & 65536) != 0) {
            changeState((byte)6);
            this.needStartTime = true;
            this.splashImage = null;
            if(demoMode) {
               levelSlots[0] = gameData.carUnlocked[0];
               phase = 2;
               loadProgress = 0;
            }
         }

         // The prompt toggles every blinkPeriod frames (20 on, 20 off); the counter wraps to 0
         // once it passes 10000.
         ++this.frameCounter;
         if(this.frameCounter % this.blinkPeriod == 0) {
            this.blinkOn = !this.blinkOn;
         }

         if(this.frameCounter > 10000) {
            this.frameCounter = 0;
         }

         if(!this.blinkOn) {
            return;
         }

         int promptX = screenWidth2 / 2;
         int promptY = screenHeight2 - eighthHeight;
         g.setColor(16777215);
         g.drawString("请按确定键继续", promptX, promptY, 17);
         return;
      case 6:
         mainMenu.paint(g, this.getKeyStates());
         // The main menu reports its choice through nextState; a new menu is built each time scene
         // 6 is entered.
         if(mainMenu.finished) {
            mainMenu = null;
            if(nextState != -1) {
               changeState(nextState);
            }
         }
         break;
      case 7:
         cityMap.paint(g, this.getKeyStates());
         if(cityMap.sceneDone) {
            fontManager.clearCache();
            cityMap = null;
            if(nextState != -1) {
               changeState(nextState);
            }
         }
         break;
      case 8:
         optionsScreen.drawScreen(g, this.getKeyStates());
         if(optionsScreen.finished) {
            fontManager.clearCache();
            optionsScreen = null;
            if(nextState != -1) {
               changeState(nextState);
            }
         }
         break;
      case 9:
         difficultyScreen.paint(g, this.getKeyStates());
         if(difficultyScreen.finished) {
            fontManager.clearCache();
            difficultyScreen = null;
            if(nextState != -1) {
               changeState(nextState);
            }
         }
         break;
      case 10:
         awardsScreen.paint(g, this.getKeyStates());
         if(awardsScreen.finished) {
            fontManager.clearCache();
            awardsScreen = null;
            if(nextState != -1) {
               changeState(nextState);
            }
         }
         break;
      case 12:
         // Intro story (scene 12): the text scrolls up once, then the game marks it as seen and
         // moves to the city map.
         TextDisplayState story = storyScreen;
         int storyKeys = this.getKeyStates();
         g.setColor(16777215);
         // The text area sits at 10,10, is 150 tall (250 on width 240), and is the screen width
         // minus 20 wide.
         int areaHeight = 150;
         if(screenWidth2 == 240) {
            areaHeight = 250;
         }

         int areaTop = 10;
         int areaLeft = 10;
         String storyText = "被地下赛车界誉为极道车神的东尼在创造了一个又一个的世界纪录后，突然消失在了人们的视线中，甚至连他的女儿吉尔和爱徒斯麦尔都不知道他的去向。正当二人苦心寻找东尼之际，有一天，斯麦尔回到家中，却发现吉尔不见了，在一张吉尔的照片背面，斯麦尔发现了一行字,如果再想见到她，速来皇后大街。为了自己的爱人，斯麦尔只身驾车前往，等待他的仅仅是一场又一场的死亡赛车比赛么，还是背后蕴藏着更加巨大的阴谋？";
         if(story.scrolledOut) {
            story.finished = true;
         } else {
            int areaWidth = screenWidth2 - 20;
            int fontHeight = story.font.getHeight();
            boolean scrolledOut;
            // Text narrower than the area is drawn centred without scrolling; wider text is
            // wrapped once and then scrolled.
            if(story.font.stringWidth(storyText) >= areaWidth) {
               // Comparing with story.text makes the wrap run only once per screen object; later
               // frames reuse story.lines.
               if(!story.text.equals(storyText)) {
                  // wraps the text into lines that fit the area width, also breaking at '\n'
                  story.scrollY = 0;
                  int lineWidth = 0;
                  int end = 0;
                  int start = 0;
                  int count = 0;
                  boolean newline = false;
                  for(; end <= storyText.length(); ++end) {
                     // When one more character would pass the width, end steps back so the line
                     // stops before that character; the line is then cut because lineWidth is at
                     // or above the limit.
                     if((lineWidth = story.font.stringWidth(storyText.substring(start, end))) > areaWidth) {
                        --end;
                     }

                     if(end < storyText.length()) {
                        newline = storyText.substring(end, end + 1).equals("\n");
                     }

                     if(lineWidth >= areaWidth || newline) {
                        story.lines[count] = storyText.substring(start, end);
                        start = end;
                        ++count;
                     }

                     // A newline character is skipped instead of being drawn at the start of the
                     // next line.
                     if(newline) {
                        ++start;
                     }
                  }

                  // After the loop, end is one past the text length, so end - 1 is the length and
                  // this last line runs to the end of the text.
                  if(lineWidth < areaWidth && end > start + 1) {
                     story.lines[count] = storyText.substring(start, end - 1);
                     ++count;
                  }

                  story.lineCount = count;
                  story.text = storyText;
               }

               // scrolls the lines upwards, brightest in the middle of the area
               g.setClip(areaLeft, areaTop, areaWidth, areaHeight);
               // scrollY goes down by one every frame, so the text starts one area height
               // below the top and moves up one pixel per frame.
               int offset = story.scrollY + areaHeight;
               for(int line = 0; line < story.lineCount; ++line) {
                  if(areaTop + line * (fontHeight + 1) + offset >= areaTop - fontHeight && areaTop + line * (fontHeight + 1) + offset <= areaTop + areaHeight) {
                     // Brightness falls with distance from the middle of the area. With height 150
                     // (half 75), a line within 37 pixels gets 255; at 50 pixels it gets 512 -
                     // 50*512/75 = 171; at 75 or more it gets 0.
                     int distance = Math.abs(areaTop + line * (fontHeight + 1) + offset - (areaTop + areaHeight / 2));
                     int halfArea = areaHeight / 2;
                     if(distance > halfArea) {
                        distance = halfArea;
                     }

                     int brightness = 512 - distance * 512 / halfArea;
                     if(brightness >= 255) {
                        brightness = 255;
                     }

                     // The same value in red, green and blue gives a shade of grey.
                     g.setColor((brightness << 16) + (brightness << 8) + brightness);
                     g.drawString(story.lines[line], areaLeft, areaTop + line * (fontHeight + 1) + offset, 20);
                  }
               }

               --story.scrollY;
               // Once the last line has scrolled above the area, scrolledOut is set and the story
               // ends on the next frame. The clip is left set in this case, but is reset at the
               // start of the next paint.
               if(story.lineCount * (fontHeight + 1) + offset < 0) {
                  story.scrollY = 0;
                  scrolledOut = true;
               } else {
                  g.setClip(0, 0, screenWidth2, screenHeight2);
                  scrolledOut = false;
               }
            } else {
               g.drawString(storyText, areaLeft + areaWidth / 2, areaTop + areaHeight / 2, 17);
               scrolledOut = false;
            }

            story.scrolledOut = scrolledOut;
         }

         int skipY = 180;
         if(screenWidth2 == 240) {
            skipY = 280;
         }

         // The skip hint shows while blinkTimer is 1 to 10 and hides from 11 to 19; at 20 the
         // timer wraps.
         story.blinkTimer++;
         if(story.blinkTimer > 0 && story.blinkTimer <= 10) {
            g.drawString("请按0键跳过", screenWidth2 / 2, skipY, 17);
         } else if(story.blinkTimer >= 20) {
            story.blinkTimer = 0;
         }

         // Key bit 1 skips the story and goes to the city map.
         if((storyKeys & 1) != 0) {
            GameCanvasBase.resetKeys();
            story.finished = true;
            nextState = 7;
         }

         if(storyScreen.finished) {
            gameData.introSeen = 1;
            storyScreen = null;
            // introSeen is saved under ff7_data slot 4 before the map is entered.
            ImageCache.saveInt("ff7_data", 4, gameData.introSeen);
            changeState((byte)7);
         }
         break;
      case 13:
         resultScreen.render(g, this.getKeyStates());
         if(resultScreen.finished) {
            fontManager.clearCache();
            resultScreen = null;
            if(nextState != -1) {
               changeState(nextState);
            }
         }
         break;
      case 15:
         if(carSelectScreen != null) {
            carSelectScreen.paint(g, this.getKeyStates());
         }

         // This check runs even when carSelectScreen is null, so state 15 needs a screen to exist.
         if(carSelectScreen.finished) {
            fontManager.clearCache();
            carSelectScreen = null;
            if(nextState != -1) {
               changeState(nextState);
            }
         }
         break;
      case 16:
         this.runPauseMenu(g);
         break;
      // Scene 17 runs the pause screen without changing phase, because changeState leaves phase
      // alone for 17.
      case 17:
         this.runPauseScreen(g);
         return;
      case 18:
         confirmDialog.paint(g, this.getKeyStates());
         if(confirmDialog.done) {
            fontManager.clearCache();
            confirmDialog = null;
            if(nextState != -1) {
               changeState(nextState);
            }
         }
         break;
      case 20:
         this.runTutorial(g);
         break;
      case 24:
         this.runContinueMenu(g);
         break;
      case 26:
         ;
         break;
      case 28:
         tuningShopScreen.paint(g, this.getKeyStates());
         // ready is read from the class here, not from the tuningShopScreen instance.
         if(TuningShopScreen.ready) {
            fontManager.clearCache();
            tuningShopScreen = null;
            if(nextState != -1) {
               changeState(nextState);
            }
         }
         break;
      // Loading scene 29: starts the init thread once and shows a message until initThread is
      // cleared, then opens the main menu.
      case 29:
         g.setColor(0);
         g.fillRect(0, 0, screenWidth2, screenHeight2);
         g.setColor(16777215);
         String[] messages = new String[]{"加载游戏数据中", "请等待.."};
         int messageY = screenHeight2 / 2 - 50;

         for(int i = 0; i < messages.length; ++i) {
            g.drawString(messages[i], screenWidth2 / 2, messageY, 17);
            messageY += 30;
         }

         if(!this.loadingStarted) {
            this.startInitThread();
            this.loadingStarted = true;
         }

         if(initThread == null) {
            changeState((byte)6);
         }
         break;
      case 30:
         this.runShopScreen(g);
      }

   }

   /**
    * Enters a scene: sets phase 1 (except for 17), resets the timer and keys, then builds or
    * reuses that scene's screen object.
    */
   public static void changeState(byte state) {
      // Scene 0 loads the two logos; logoImage starts as the first one, and nextLogo waits for
      // frame 30.
      if(state == 0) {
         nextLogo = ImageCache.loadImage("logo3");
         logoImage = qqLogo = ImageCache.loadImage("qq_logo");
      }

      if(state != 17) {
         phase = 1;
      }

      stateTimer = 0;
      sceneState = state;
      GameCanvasBase.resetKeys();
      // Entering results frees the race world and sound first, then settles money and records
      // before building the RaceResultScreen.
      if(state == 13) {
         releaseGameWorld();
         soundManager.release();
         if(gameMode == 0) {
            // trackRecords is indexed by the current track; the old record is read before
            // it can be overwritten, so the result screen can show both times.
            int oldRecord = gameData.trackRecords[gameData.currentTrack];
            // A record is written only when the time beats the stored one and newBest is set. The
            // reward in GameWorld.rewards[4] then goes to the totals and to money.
            if(GameWorld.raceTime < gameData.trackRecords[gameData.currentTrack] && newBest) {
               gameData.trackRecords[gameData.currentTrack] = (int)GameWorld.raceTime;
               ImageCache.setRecord("ff7_data", 9, gameData.trackRecords);
               totalScore += GameWorld.rewards[4];
               scores[4] += GameWorld.rewards[4];
               gameData.money += GameWorld.rewards[4];
               gameData.moneyEarned += GameWorld.rewards[4];
               // Money is capped: with 999800 and a reward of 500, the sum 1000300 is cut to
               // 999999.
               if(gameData.money >= 999999) {
                  gameData.money = 999999;
               }
            }

            // Money and the earned total are saved on every mode-0 result, whether or not a record
            // was set.
            ImageCache.saveInt("ff7_data", 8, gameData.money);
            ImageCache.saveInt("ff7_data", 14, gameData.moneyEarned);
            // wonCar stays -1 unless a new best unlocks the track's prize car; the result screen
            // receives it in either case.
            byte wonCar = -1;
            if(newBest && gameData.prizeCars[gameData.currentTrack] != -1) {
               wonCar = gameData.prizeCars[gameData.currentTrack];
               // The last byte of carUnlocked holds the number of unlocked cars, so the new car
               // goes into the first free slot and the count goes up by one; prizeCars is set to -1
               // so the same car is never awarded twice.
               byte unlockedCount = gameData.carUnlocked[gameData.carUnlocked.length - 1];
               gameData.carUnlocked[unlockedCount] = gameData.prizeCars[gameData.currentTrack];
               gameData.carUnlocked[gameData.carUnlocked.length - 1]++;
               gameData.prizeCars[gameData.currentTrack] = -1;
               ImageCache.setRecord("ff7_data", 1, gameData.carUnlocked);
               ImageCache.setRecord("ff7_data", 2, gameData.prizeCars);
            }

            resultScreen = new RaceResultScreen(newBest, (int)GameWorld.raceTime, oldRecord, scores, totalScore, wonCar, gameData);
         } else if(gameMode == 1) {
            // Mode 1 passes no times and no prize car, and saves only money.
            resultScreen = new RaceResultScreen(newBest, scores, totalScore, gameData);
            ImageCache.saveInt("ff7_data", 8, gameData.money);
         }
      }

      if(state == 7) {
         if(cityMap == null) {
            cityMap = new CityMapScene(gameData);
         }

         // Sets the map focus from the current track; when it is 5 or more, the
         // last focus is kept.
         switch(gameData.currentTrack) {
         case 0:
            cityMap.selectedIndex = 3;
            break;
         case 1:
            cityMap.selectedIndex = 4;
            break;
         case 2:
            cityMap.selectedIndex = 2;
            break;
         case 3:
            cityMap.selectedIndex = 0;
            break;
         case 4:
            cityMap.selectedIndex = 1;
         }
      }

      // Scenes 28, 15, 9, 20, 8 and 10 keep an existing screen object, so a screen that was not
      // cleared resumes with its old state.
      if(state == 28) {
         if(tuningShopScreen == null) {
            tuningShopScreen = new TuningShopScreen(gameData);
            return;
         }
      } else if(state == 15) {
         if(carSelectScreen == null) {
            carSelectScreen = new CarSelectScreen(gameData, false);
            return;
         }
      } else if(state == 9) {
         if(difficultyScreen == null) {
            difficultyScreen = new DifficultyScreen(false);
            return;
         }
      } else if(state == 20) {
         if(tutorialScreen == null) {
            tutorialScreen = new TutorialScreen();
            return;
         }
      } else if(state == 8) {
         if(optionsScreen == null) {
            optionsScreen = new OptionsScreen();
            return;
         }
      } else if(state == 10) {
         if(awardsScreen == null) {
            awardsScreen = new AwardsScreen(gameData);
            return;
         }
      } else if(state == 24) {
         // Scenes 24, 6, 12, 16 and 30 always get a new object, replacing any earlier one.
         continueScreen = new ContinueScreen();
         return;
      } else if(state == 18) {
         // If confirmMode is neither 1 nor 2, no confirm dialog is built, and painting state 18 would
         // fail on a null confirmDialog.
         if(confirmMode == 2) {
            confirmDialog = new ConfirmDialog(2, gameData);
            return;
         }

         if(confirmMode == 1) {
            confirmDialog = new ConfirmDialog(1);
            return;
         }
      } else if(state == 6) {
         mainMenu = new MainMenu();
         return;
      } else if(state == 12) {
         storyScreen = new TextDisplayState();
         return;
      } else if(state == 16) {
         pauseMenu = new Config2(pauseChoice);
         return;
      } else if(state == 30) {
         shopScreen = new ShopScreen(shopMode);
      }

   }

   /**
    * Formats milliseconds as minutes'seconds"hundredths: 83450 gives 01'23"45, and 0 gives the
    * dash placeholder.
    */
   public static String formatTime(int millis) {
      if(millis == 0) {
         return "--\'--\"--";
      } else {
         return new StringBuffer().append(padTwoDigits(millis / 1000 / 60)).append("\'").append(padTwoDigits(millis / 1000 % 60)).append("\"").append(padTwoDigits(millis / 10 % 100)).toString();
      }
   }

   /**
    * Drops the sign and pads to two digits: 7 gives 07, -7 gives 07, and 123 stays 123.
    */
   private static String padTwoDigits(int value) {
      if(value < 0) {
         value = -value;
      }

      return value < 10?new StringBuffer().append("0").append(value).toString():(new StringBuffer().append("").append(value)).toString();
   }

   /**
    * Frees the race world and its loader and requests garbage collection. loadProgress is reset to
    * 0 even when no world exists, so phase 2 starts a new load next time.
    */
   public static void releaseGameWorld() {
      if(gameWorld != null) {
         gameWorld.destroy();
         gameWorld = null;
         levelLoader = null;
         System.gc();
      }

      loadProgress = 0;
   }

   /**
    * Builds a new race from gameData.currentTrack. It frees the old world, reads the track's
    * .level and .cfg files, fills in the AI settings, and creates a LevelLoader and GameWorld for
    * loadStep to fill over ten frames.
    */
   private static void loadLevel() {
      releaseGameWorld();
      byte[] levelData = ImageCache.loadBytes((new StringBuffer().append("/").append(gameData.trackNames[gameData.currentTrack]).append(".level")).toString());
      Config trackConfig = new Config(ImageCache.loadBytes((new StringBuffer().append("/").append(gameData.trackNames[gameData.currentTrack]).append(".cfg")).toString()));
      System.gc();
      // The arrays have one slot per AI car plus slot 0 for the player, so 3 AI cars give 4
      // entries.
      String[] carFiles = new String[gameData.aiCarNums[gameData.currentTrack] + 1];
      int[] skills = new int[gameData.aiCarNums[gameData.currentTrack] + 1];
      // Difficulty is scaled by 1048576 (2^20): a difficulty of 3 gives 3145728.
      GameWorld.aiSpeed = gameData.aiDifficulties[gameData.currentTrack] * 1048576L;

      for(int i = 0; i < gameData.aiCarNums[gameData.currentTrack]; ++i) {
         carFiles[i + 1] = (new StringBuffer().append("/").append(gameData.carNames[levelSlots[i + 1]]).append(".cfg")).toString();
      }

      for(int i = 0; i < gameData.aiCarNums[gameData.currentTrack]; ++i) {
         skills[i + 1] = gameData.quickRallyCarSkills[gameData.currentTrack][i];
      }

      stageId = (byte)gameData.trackModes[gameData.currentTrack];
      // [laps, unused, then per AI car: id, skill, random value]
      int[] raceParams = new int[2 + gameData.aiCarNums[gameData.currentTrack] * 3];
      raceParams[0] = gameData.cycleNums[gameData.currentTrack];

      // With 3 AI cars, raceParams has 2 + 9 = 11 entries; the second car's id, skill and random
      // value sit at indexes 5, 6 and 7.
      for(int i = 0; i < gameData.aiCarNums[gameData.currentTrack]; ++i) {
         raceParams[2 + i * 3] = i + 1;
         raceParams[2 + i * 3 + 1] = skills[i + 1];
         raceParams[2 + i * 3 + 2] = FixedMath.randomInt(5);
      }

      if(gameData.aiCarNums[gameData.currentTrack] > 2) {
         // With more than two AI cars, one car picked by FixedMath.randomInt gets its skill raised
         // by one.
         raceParams[2 + FixedMath.randomInt(gameData.aiCarNums[gameData.currentTrack] - 1) * 3 + 1]++;
      }

      // The player's car file goes in slot 0, taken from levelSlots[0].
      carFiles[0] = (new StringBuffer().append("/").append(gameData.carNames[levelSlots[0]]).append(".cfg")).toString();
      levelLoader = new LevelLoader(levelData, trackConfig, carFiles, raceParams);
      gameWorld = new GameWorld();
      // trackTimes is multiplied by 1000 to give timeLimit: 90 becomes 90000.
      GameWorld.timeLimit = gameData.trackTimes[gameData.currentTrack] * 1000;
      System.gc();
   }

   /**
    * On hide, if the enabled flag is not yet set, it stores in ready whether sound was playing,
    * stops sound, and during play opens the pause screen. It then sets enabled, so a second hide
    * skips all of this.
    */
   public final void hideNotify() {
      super.hideNotify();
      if(!GameCanvasBase.enabled) {
         super.ready = soundManager.isPlaying();
         soundManager.release();
         if(phase == 2 && loadProgress >= 400) {
            GameCanvasBase.resetKeys();
            GameWorld.setPaused(true);
            subState = 0;
            pauseScreen = new PauseScreen();
         }

         GameCanvasBase.enabled = true;
      }

      this.hidden = true;
   }

   /**
    * Clears the enabled flag so the next hide is handled again, pauses a running race again, and
    * moves startTime forward by the hidden time so the splash timeout counts only time on screen.
    */
   protected final void showNotify() {
      super.showNotify();
      if(GameCanvasBase.enabled) {
         GameCanvasBase.enabled = false;
      }

      if(phase == 2 && loadProgress >= 400) {
         GameCanvasBase.resetKeys();
         GameWorld.setPaused(true);
      }

      this.hidden = false;
      this.startTime += System.currentTimeMillis() - this.lastFrameTime;
   }

   protected final void pointerDragged(int x, int y) {
      super.pointerDragged(x, y);
   }

   protected final void pointerPressed(int x, int y) {
      super.pointerPressed(x, y);
   }

   protected final void pointerReleased(int x, int y) {
      super.pointerReleased(x, y);
   }

   // maps an animation resource to the image file that replaces it; null when there is none
   private static String resolveResourcePath(String path) {
      String resolved = null;
      if(path.equals("/logo.anu")) {
         resolved = "/logo.png";
      } else if(path.equals("/UI_Award.anu")) {
         resolved = "/UI_Title.png";
      }

      return resolved;
   }

   /**
    * The set arguments are not used; frames come from the file that
    * resolveResourcePath picks, which is null for any other name.
    */
   public final Image[] loadImages(String name, int set, int setCount) {
      String path = resolveResourcePath(name);
      return ResourceLoader.loadImages(path);
   }

   /**
    * Only the region x, y, width and height reach ResourceLoader; set and module are not passed
    * on, and any name other than the two mapped ones gives a null path.
    */
   public final Image[] loadAnimation(String name, int set, int x, int y, int width, int height, int module) {
      String path = resolveResourcePath(name);
      return ResourceLoader.loadImageRegion(path, x, y, width, height);
   }
}
