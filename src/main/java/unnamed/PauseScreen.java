/*
 * Runs the pause menu as a small state machine. The owner calls draw once per frame with the
 * current key bits. State 0 shows five menu rows, and state 7 shows a yes/no dialog for restarting
 * or quitting to the main menu. State 4 hands drawing to a help screen, and choosing the shop
 * switches the canvas state and ends this screen. A key press only raises a flag and starts a
 * softkey animation; the chosen action runs on a later frame, once that animation reaches its last
 * frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PauseScreen implements Screen {
   private PlacedSprite leftArrow;
   private PlacedSprite rightArrow;
   /**
    * Current screen: 0 is the menu, 4 is help and 7 is the confirmation dialog. setState(3) also
    * stores 3, which draw does not handle, but only after marking the screen finished.
    */
   private int state;
   /**
    * Highlighted row. It wraps within 0..4 on the menu and 0..1 in the dialog, and every setState
    * call resets it to 0.
    */
   private int selection;
   private Image leftSoftkeyImage;
   private Image rightSoftkeyImage;
   /**
    * Set once this screen has nothing more to do: play resumed, the shop entered, or a confirmed
    * restart or quit carried out.
    */
   public boolean finished;
   // 0 = restart race, 1 = back to main menu, chosen before the confirmation dialog
   private int pendingAction = -1;
   private PlacedSprite leftSoftkey;
   private PlacedSprite rightSoftkey;
   /**
    * Latched on a confirm or back press and kept until setState clears them, so the matching
    * softkey animation keeps advancing on later frames until the action fires.
    */
   private boolean confirmPressed;
   private boolean backPressed;
   private Image titleImage;
   /**
    * Exists only in state 4; setState(4) creates it and clearResources drops it when help closes.
    */
   private DifficultyScreen helpScreen;
   private static String[] menuItems = new String[]{"返回游戏", "重新比赛", "游戏商店", "帮助信息", "回主菜单"};
   private static String[] confirmItems = new String[]{"是否确定", "否", "是"};

   public PauseScreen() {
      this.loadResources();
   }

   /**
    * Redraws the current state and handles its input in the same call. keyState is a bit set, and
    * each handled key is followed by GameCanvasBase.resetKeys.
    */
   public final void draw(Graphics graphics, int keyState) {
      switch(this.state) {
      case 0:
         int keys = keyState;
         Graphics g = graphics;
         PauseScreen screen = this;
         graphics.setColor(0);
         g.fillRect(0, 0, MainCanvas.screenWidth2, MainCanvas.screenHeight2);
         // Layout is tuned per screen width: on 240-wide screens the title moves to y 40 and each
         // row moves down by 20 pixels.
         int titleY = 22;
         if (MainCanvas.screenWidth2 == 240) {
            titleY = 40;
         }

         // MIDP anchor 3 centres the title on its point; anchors 36 and 40 pin the softkey labels
         // to the bottom-left and bottom-right corners.
         g.drawImage(screen.titleImage, MainCanvas.screenWidth2 / 2, titleY, 3);
         g.drawImage(screen.leftSoftkeyImage, 0, MainCanvas.screenHeight2 - 1, 36);
         g.drawImage(screen.rightSoftkeyImage, MainCanvas.screenWidth2, MainCanvas.screenHeight2 - 1, 40);
         screen.leftSoftkey.drawAt(g, 8, MainCanvas.screenHeight2 - 9);
         screen.rightSoftkey.drawAt(g, MainCanvas.screenWidth2 - 8, MainCanvas.screenHeight2 - 9);
         int[] itemY = new int[]{59, 84, 109, 134, 159};
         if (MainCanvas.screenWidth2 == 240) {
            itemY = new int[]{79, 104, 129, 154, 179};
         }

         int item = 0;

         // Draws one menu row per pass. Once all five are drawn, the branch below places the
         // arrows, reads keys and returns, so execution never falls through into case 4.
         while(true) {
            if (item >= menuItems.length) {
               // Each arrow sits 8 pixels below its row's text top: selection 2 gives text at 109
               // and arrows at 117 (129 and 137 on 240-wide screens). The right arrow's x is 140
               // by default, 175 at width 208 and 205 at width 240.
               int[] arrowY = new int[]{67, 92, 117, 142, 167};
               int rightArrowX = 140;
               if (MainCanvas.screenWidth2 == 208) {
                  rightArrowX = 175;
               } else if (MainCanvas.screenWidth2 == 240) {
                  rightArrowX = 205;
                  arrowY = new int[]{87, 112, 137, 162, 187};
               }

               screen.leftArrow.drawAt(g, 35, arrowY[screen.selection]);
               screen.rightArrow.drawAt(g, rightArrowX, arrowY[screen.selection]);
               screen.leftArrow.updateAnimation();
               screen.rightArrow.updateAnimation();
               keyState = keys;
               unnamed.PauseScreen self = this;
               // previous item
               if ((keys & 4096) != 0) {
                  GameCanvasBase.resetKeys();
                  self.selection--;
                  // Moving the menu highlight empties the font manager's image cache; the dialog's
                  // selection changes do not.
                  MainCanvas.fontManager.imageCache.clear();
                  if (self.selection < 0) {
                     self.selection = menuItems.length - 1;
                  }
               }

               // next item
               if ((keyState & 8192) != 0) {
                  GameCanvasBase.resetKeys();
                  ++self.selection;
                  MainCanvas.fontManager.imageCache.clear();
                  if (self.selection > menuItems.length - 1) {
                     self.selection = 0;
                  }
               }

               // confirm
               if ((keyState & 4259840) != 0) {
                  GameCanvasBase.resetKeys();
                  self.confirmPressed = true;
                  switch(self.selection) {
                  case 1:
                     self.pendingAction = 0;
                     break;
                  case 4:
                     self.pendingAction = 1;
                  }
               }

               // back
               if ((keyState & 10485760) != 0) {
                  GameCanvasBase.resetKeys();
                  self.backPressed = true;
               }

               // act once the softkey animation has played to its last frame
               if (screen.confirmPressed) {
                  if (screen.leftSoftkey.frame >= screen.leftSoftkey.frameCount - 1) {
                     switch(screen.selection) {
                     case 0:
                        GameWorld.setPaused(false);
                        screen.finished = true;
                        break;
                     case 1:
                     case 4:
                        screen.setState(7);
                        break;
                     case 2:
                        // clearResources must run before setState because it picks what to free
                        // from the still-current state 0.
                        screen.clearResources();
                        screen.setState(3);
                        break;
                     case 3:
                        screen.clearResources();
                        screen.setState(4);
                     }
                  }

                  // The null check is needed because rows 2 and 3 have just released the softkey
                  // sprite. The update comes after the check, so the action fires on the frame
                  // after updateAnimation first reaches the last frame.
                  if (screen.leftSoftkey != null) {
                     screen.leftSoftkey.updateAnimation();
                  }
               }

               // Back resumes play from any row, once the right softkey animation reaches its last
               // frame.
               if (screen.backPressed) {
                  if (screen.rightSoftkey.frame >= screen.rightSoftkey.frameCount - 1) {
                     GameWorld.setPaused(false);
                     screen.finished = true;
                  }

                  screen.rightSoftkey.updateAnimation();
               }

               return;
            }

            g.setColor(16777215);
            g.drawString(menuItems[item], MainCanvas.screenWidth2 / 2, itemY[item], 17);
            ++item;
         }
      case 4:
         int helpKeys = keyState;
         Graphics helpGraphics = graphics;
         PauseScreen helpOwner = this;
         // While help is shown, this screen only forwards drawing to it. Its finished flag brings
         // the menu back, and setState(0) reloads the menu resources because the state is still 4
         // at that moment.
         helpOwner.helpScreen.paint(helpGraphics, helpKeys);
         if (helpOwner.helpScreen.finished) {
            helpOwner.clearResources();
            helpOwner.setState(0);
         }
         break;
      case 7:
         int confirmKeys = keyState;
         Graphics confirmGraphics = graphics;
         PauseScreen confirmScreen = this;
         graphics.setColor(0);
         confirmGraphics.fillRect(0, 0, MainCanvas.screenWidth2, MainCanvas.screenHeight2);
         confirmGraphics.drawImage(confirmScreen.leftSoftkeyImage, 0, MainCanvas.screenHeight2 - 1, 36);
         confirmGraphics.drawImage(confirmScreen.rightSoftkeyImage, MainCanvas.screenWidth2, MainCanvas.screenHeight2 - 1, 40);
         confirmScreen.leftSoftkey.drawAt(confirmGraphics, 8, MainCanvas.screenHeight2 - 9);
         confirmScreen.rightSoftkey.drawAt(confirmGraphics, MainCanvas.screenWidth2 - 8, MainCanvas.screenHeight2 - 9);
         // confirmItems[0] is the question at 59. The options confirmItems[1] at 94 and
         // confirmItems[2] at 129 match selection 0 and 1, with arrows at 102 and 138. Because
         // setState resets selection, the dialog opens on the first option.
         int[] optionY = new int[]{59, 94, 129};

         for(int option = 0; option < confirmItems.length; ++option) {
            confirmGraphics.setColor(16777215);
            confirmGraphics.drawString(confirmItems[option], MainCanvas.screenWidth2 / 2, optionY[option], 17);
         }

         int[] confirmArrowY = new int[]{102, 138};
         int confirmRightArrowX = 140;
         if (MainCanvas.screenWidth2 == 208) {
            confirmRightArrowX = 175;
         } else if (MainCanvas.screenWidth2 == 240) {
            confirmRightArrowX = 205;
         }

         confirmScreen.leftArrow.drawAt(confirmGraphics, 35, confirmArrowY[confirmScreen.selection]);
         confirmScreen.rightArrow.drawAt(confirmGraphics, confirmRightArrowX, confirmArrowY[confirmScreen.selection]);
         confirmScreen.leftArrow.updateAnimation();
         confirmScreen.rightArrow.updateAnimation();
         keyState = confirmKeys;
         unnamed.PauseScreen confirmSelf = this;
         // With only two options, the selection wraps between 0 and 1 in both directions.
         if ((confirmKeys & 4096) != 0) {
            GameCanvasBase.resetKeys();
            confirmSelf.selection--;
            if (confirmSelf.selection < 0) {
               confirmSelf.selection = 1;
            }
         }

         if ((keyState & 8192) != 0) {
            GameCanvasBase.resetKeys();
            ++confirmSelf.selection;
            if (confirmSelf.selection > 1) {
               confirmSelf.selection = 0;
            }
         }

         if ((keyState & 4259840) != 0) {
            GameCanvasBase.resetKeys();
            confirmSelf.confirmPressed = true;
         }

         if ((keyState & 10485760) != 0) {
            GameCanvasBase.resetKeys();
            confirmSelf.backPressed = true;
         }

         if (confirmScreen.confirmPressed) {
            if (confirmScreen.leftSoftkey.frame >= confirmScreen.leftSoftkey.frameCount - 1) {
               // selection 1 is "yes"
               if (confirmScreen.selection == 1) {
                  if (confirmScreen.pendingAction == 0) {
                     MainCanvas.loadProgress = 0;
                     MainCanvas.releaseGameWorld();
                     confirmScreen.finished = true;
                  } else if (confirmScreen.pendingAction == 1) {
                     MainCanvas.releaseGameWorld();
                     MainCanvas.changeState((byte)6);
                     confirmScreen.finished = true;
                  }
               } else {
                  confirmScreen.setState(0);
               }
            }

            confirmScreen.leftSoftkey.updateAnimation();
         }

         // Back from the dialog always returns to the menu rather than resuming play.
         if (confirmScreen.backPressed) {
            if (confirmScreen.rightSoftkey.frame >= confirmScreen.rightSoftkey.frameCount - 1) {
               confirmScreen.setState(0);
            }

            confirmScreen.rightSoftkey.updateAnimation();
         }
      }

   }

   /**
    * Frees what the current state uses. The menu and dialog share sprites and images, so states 0
    * and 7 release the same set, and draw must not run either state again until loadResources has
    * run.
    */
   private void clearResources() {
      switch(this.state) {
      case 0:
      case 7:
         this.rightSoftkey = null;
         this.leftSoftkey = null;
         this.rightArrow = null;
         this.leftArrow = null;
         this.titleImage = null;
         this.leftSoftkeyImage = null;
         this.rightSoftkeyImage = null;
         break;
      case 4:
         this.helpScreen = null;
      }

   }

   /**
    * Builds both 55x16 softkey labels by drawing the shared background at the bottom-right corner
    * and writing white shadowed text. The left text starts 20 pixels in; the right text ends 20
    * pixels before the right edge, so a 24-pixel-wide word starts at 55-20-24=11. The four sprites
    * loaded next use exactly the names resolveImagePath maps.
    */
   private void loadResources() {
      this.titleImage = ImageCache.loadImage("pause_title");
      Image softkeyBg = ImageCache.loadImage("softkeybg");
      this.leftSoftkeyImage = Image.createImage(55, 16);
      Graphics leftGraphics;
      (leftGraphics = this.leftSoftkeyImage.getGraphics()).drawImage(softkeyBg, this.leftSoftkeyImage.getWidth(), this.leftSoftkeyImage.getHeight(), 40);
      MainCanvas.fontManager.drawWrappedShadow(leftGraphics, "确定", 20, 2, this.leftSoftkeyImage.getWidth() - 20, this.leftSoftkeyImage.getHeight() - 2, false, 16777215);
      this.rightSoftkeyImage = Image.createImage(55, 16);
      Graphics rightGraphics;
      (rightGraphics = this.rightSoftkeyImage.getGraphics()).drawImage(softkeyBg, this.rightSoftkeyImage.getWidth(), this.rightSoftkeyImage.getHeight(), 40);
      MainCanvas.fontManager.drawWrappedShadow(rightGraphics, "返回", this.rightSoftkeyImage.getWidth() - 20 - TextMetrics.stringWidth("返回"), 2, 40, this.rightSoftkeyImage.getHeight() - 2, false, 16777215);
      this.leftSoftkey = new PlacedSprite(ResourceLoader.loadAnimation("/UI_LeftSoft.anu", true, this), MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
      this.leftSoftkey.setAnimation(0);
      this.leftSoftkey.loopFrame = -1;
      this.rightSoftkey = new PlacedSprite(ResourceLoader.loadAnimation("/UI_RightSoft.anu", true, this), MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
      this.rightSoftkey.setAnimation(0);
      this.rightSoftkey.loopFrame = -1;
      this.leftArrow = new PlacedSprite(ResourceLoader.loadAnimation("/arrow_left.anu", true, this), MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
      this.leftArrow.setAnimation(0);
      this.leftArrow.loopFrame = 0;
      this.rightArrow = new PlacedSprite(ResourceLoader.loadAnimation("/arrow_right.anu", true, this), MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
      this.rightArrow.setAnimation(0);
      this.rightArrow.loopFrame = 0;
   }

   /**
    * Every transition clears the selection and both press flags and rewinds the softkey
    * animations, so the next press plays them from the start. The rewind is skipped while the
    * sprites are released.
    */
   private void setState(int newState) {
      this.selection = 0;
      this.backPressed = false;
      this.confirmPressed = false;
      switch(newState) {
      case 0:
         if (this.state == 4) {
            this.loadResources();
         }
         break;
      case 3:
         // Entering the shop hands control to canvas state 30 with shopMode 1 and ends this screen
         // at once.
         MainCanvas.shopMode = 1;
         MainCanvas.changeState((byte)30);
         this.finished = true;
         break;
      case 4:
         this.helpScreen = new DifficultyScreen(true);
      }

      this.state = newState;
      if (this.leftSoftkey != null) {
         this.leftSoftkey.setAnimation(0);
         this.leftSoftkey.loopFrame = -1;
         this.rightSoftkey.setAnimation(0);
         this.rightSoftkey.loopFrame = -1;
      }

   }

   /**
    * Both loaders ignore their extra unnamed arguments and resolve the animation file name to its
    * image sheet; loadAnimation also cuts out the given rectangle.
    */
   public final Image[] loadImages(String path, int unused1, int unused2) {
      return ResourceLoader.loadImages(resolveImagePath(path));
   }

   public final Image[] loadAnimation(String path, int unused1, int x, int y, int width, int height, int unused2) {
      return ResourceLoader.loadImageRegion(resolveImagePath(path), x, y, width, height);
   }

   // maps an animation file to the image sheet it draws from
   private static String resolveImagePath(String animationPath) {
      // Returns null for any name other than the four animation files this screen loads.
      String imagePath = null;
      if (animationPath.equals("/arrow_left.anu") || animationPath.equals("/arrow_right.anu")) {
         imagePath = "/arrow.png";
      } else if (animationPath.equals("/UI_RightSoft.anu") || animationPath.equals("/UI_LeftSoft.anu")) {
         imagePath = "/softkey.png";
      }

      return imagePath;
   }
}
