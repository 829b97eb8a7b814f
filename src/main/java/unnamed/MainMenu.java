/*
 * Main menu screen. The constructor loads the arrow and cursor animations plus the menu images and
 * cuts the option strips into per-option frames. Each paint call draws the background and the
 * option rows, sliding them in from the right edge over the first few calls. The selected option
 * is drawn highlighted with the animated cursor, and key bits move the selection or confirm it.
 * Confirming sets MainCanvas state and raises finished, while loadImages and loadAnimation resolve
 * the .anu paths passed to ResourceLoader into png images through toPngPath.
 */
package unnamed;

import com.qq.sms.QQSMS;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu
  implements Screen
{
  private PlacedSprite arrowUp;
  private PlacedSprite arrowDown;
  private Image screenBg;
  private Image gameName;
  private Image optionBg;
  private int optionBgWidth;
  private Image optionName;
  private Image optionNameUnchecked;
  private Image optionIconUnchecked;
  private int optionNameWidth;
  private int optionNameFrameHeight;
  private int optionNameUncheckedWidth;
  private int optionNameUncheckedFrameHeight;
  private int optionIconFrameWidth;
  private int optionIconHeight;
  private int selectedIndex;
  /**
   * Counts down once per paint call; while it is above zero the rows are drawn shifted right by
   * optionSlideOffset pixels per remaining count.
   */
  private int slideFrames = 4;
  /**
   * Overwritten in the constructor with optionBg width divided by slideFrames, so a 120-pixel
   * background gives 30 pixels per step.
   */
  private int optionSlideOffset = 30;
  /**
   * Every option strip holds this many frames, and selectedIndex wraps within 0 to optionCount -
   * 1.
   */
  private int optionCount = 10;
  private PlacedSprite cursor;
  public boolean finished;
  private Random random = new Random();
  /**
   * Paint shows the loading text only while this is 0; the constructor sets 1 after every image is
   * loaded.
   */
  private int loadState;
  
  public MainMenu()
  {
    this.arrowUp = new PlacedSprite(ResourceLoader.loadAnimation("/arrow_up.anu", true, this), MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
    this.arrowUp.setAnimation(0);
    this.arrowUp.loopFrame = 0;
    this.arrowDown = new PlacedSprite(ResourceLoader.loadAnimation("/arrow_down.anu", true, this), MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
    this.arrowDown.setAnimation(0);
    this.arrowDown.loopFrame = 0;
    this.cursor = new PlacedSprite(ResourceLoader.loadAnimation("/mainmenuicon.anu", true, this), MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
    this.cursor.setAnimation(this.selectedIndex);
    this.cursor.loopFrame = 0;
    this.screenBg = ImageCache.loadImage("ui_screenbg");
    this.gameName = ImageCache.loadImage("game_name");
    this.optionBg = ImageCache.loadImage("optionbg");
    this.optionBgWidth = this.optionBg.getWidth();
    this.optionSlideOffset = (this.optionBg.getWidth() / this.slideFrames);
    this.optionName = ImageCache.loadImage("option_name");
    this.optionNameUnchecked = ImageCache.loadImage("optionname_unchecked");
    this.optionNameWidth = this.optionName.getWidth();
    // option_name stacks one frame per option vertically, while optionicon_unchecked below places
    // them side by side horizontally.
    this.optionNameFrameHeight = (this.optionName.getHeight() / this.optionCount);
    this.optionNameUncheckedWidth = this.optionNameUnchecked.getWidth();
    this.optionNameUncheckedFrameHeight = (this.optionNameUnchecked.getHeight() / this.optionCount);
    this.optionIconUnchecked = ImageCache.loadImage("optionicon_unchecked");
    this.optionIconFrameWidth = (this.optionIconUnchecked.getWidth() / this.optionCount);
    this.optionIconHeight = this.optionIconUnchecked.getHeight();
    this.loadState = 1;
  }
  
  public final void paint(Graphics graphics, int keys)
  {
    if (this.loadState == 0)
    {
      graphics.setClip(0, 0, MainCanvas.screenWidth2, MainCanvas.screenHeight2);
      graphics.setColor(0);
      graphics.fillRect(0, 0, MainCanvas.screenWidth2, MainCanvas.screenHeight2);
      graphics.setColor(16777215);
      graphics.drawString("装载中……", MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2 - 10, 1 | 0x10);
    }
    // The decrement comes before the rows are drawn, so the first paint already uses 3, giving
    // shifts of 3, 2, 1 and then 0 steps.
    if (this.slideFrames > 0) {
      this.slideFrames -= 1;
    }
    // Anchor 33 is HCENTER | BOTTOM, so both images are centred horizontally and sit on the bottom
    // edge.
    graphics.drawImage(this.screenBg, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2, 33);
    graphics.drawImage(this.gameName, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2, 33);
    int spacing = 40;
    if (MainCanvas.screenWidth2 == 240) {
      spacing = 30;
    }
    int y = 50;
    int x = 0;
    int offset = -1;
    int rows = 3;
    // A 240-wide screen shows five rows 30 pixels apart with offsets -2 to 2; other widths show
    // three rows 40 pixels apart with offsets -1 to 1.
    if (MainCanvas.screenWidth2 == 240)
    {
      offset = -2;
      rows = 5;
    }
    // the row where the offset is zero shows the selected option
    int selectedRow = -offset;
    for (int row = 0; row < rows; row++)
    {
      if (this.slideFrames > 0) {
        x = MainCanvas.screenWidth2 + this.optionSlideOffset * this.slideFrames;
      } else {
        x = MainCanvas.screenWidth2;
      }
      graphics.drawImage(this.optionBg, x, y, 24);
      // Adding optionCount keeps the value non-negative, since offset is never below -2: with
      // selectedIndex 0 and offset -2, (0 - 2 + 10) % 10 = 8.
      int frame = (this.selectedIndex + offset + this.optionCount) % this.optionCount;
      // The selected row is skipped here and drawn after the loop with the checked name strip and
      // the cursor.
      if (row != selectedRow) {
        DrawUtil.drawRegion(graphics, x - 25, y + 2, this.optionNameUnchecked, 0, frame * this.optionNameUncheckedFrameHeight, this.optionNameUncheckedWidth, this.optionNameUncheckedFrameHeight, 24);
        DrawUtil.drawRegion(graphics, x - this.optionBgWidth - 10, y + 1, this.optionIconUnchecked, frame * this.optionIconFrameWidth, 0, this.optionIconFrameWidth, this.optionIconHeight, 24);
      }
      offset++;
      y += spacing;
    }
    // After the loop y is 50 + rows * spacing, so stepping back selectedRow + 1 rows lands on the
    // selected row: 200 - 3 * 30 = 110 on a 240-wide screen.
    y -= (selectedRow + 1) * spacing;
    DrawUtil.drawRegion(graphics, x - 25, y + 2, this.optionName, 0, this.selectedIndex * this.optionNameFrameHeight, this.optionNameWidth, this.optionNameFrameHeight, 24);
    this.cursor.drawAt(graphics, x - this.optionBgWidth - 16, y + 11);
    this.cursor.updateAnimation();
    int track;
    // Bit 0x1000 moves to the previous option, wrapping from 0 to 9, and bit 0x2000 below moves to
    // the next, wrapping from 9 to 0; both restart the cursor animation for the new index.
    if ((keys & 0x1000) != 0)
    {
      GameCanvasBase.resetKeys();
      this.selectedIndex -= 1;
      if (this.selectedIndex < 0) {
        this.selectedIndex = (this.optionCount - 1);
      }
      this.cursor.setAnimation(this.selectedIndex);
      this.cursor.loopFrame = 0;
    }
    if ((keys & 0x2000) != 0)
    {
      GameCanvasBase.resetKeys();
      this.selectedIndex += 1;
      if (this.selectedIndex > this.optionCount - 1) {
        this.selectedIndex = 0;
      }
      this.cursor.setAnimation(this.selectedIndex);
      this.cursor.loopFrame = 0;
    }
    // Every index except 4 sets nextState and raises finished. Index 4 opens the game-center URL,
    // ignores any exception and stays on this screen, and onConfirm runs for all of them.
    if ((keys & 0x10000) != 0)
    {
      GameCanvasBase.resetKeys();
      switch (this.selectedIndex)
      {
      case 0: 
        if (MainCanvas.gameData.introSeen == 0) {
          MainCanvas.nextState = 12;
        } else {
          MainCanvas.nextState = 24;
        }
        MainCanvas.gameMode = 0;
        this.finished = true;
        break;
      case 1: 
        // While the first bonus count differs from its required count, track 0 is used with player
        // car 0; otherwise a random unlocked track and a random unlocked car are chosen.
        if (MainCanvas.gameData.bonusCounts[0] != Config2.requiredCount[0])
        {
          MainCanvas.gameData.currentTrack = 0;
          for (int slot = 0; slot < CarConfig.aiCarIds[0].length; slot++) {
            MainCanvas.levelSlots[(slot + 1)] = CarConfig.aiCarIds[0][slot];
          }
          MainCanvas.levelSlots[0] = 0;
        }
        else
        {
          // Slot 0 stays track 0, so the random pick always has at least one candidate even when
          // no other track has its trackUnlocked entry set.
          int[] tracks = new int[1];
          for (track = 1; track < MainCanvas.gameData.trackCount; track++) {
            if (MainCanvas.gameData.trackUnlocked[track] != 0)
            {
              tracks = DrawUtil.append(tracks, track);
            }
          }
          // The remainder's magnitude is below tracks.length, so abs gives a valid index: with
          // length 3 and nextInt -7, -7 % 3 = -1 and abs gives 1.
          track = Math.abs(this.random.nextInt() % tracks.length);
          track = tracks[track];
          MainCanvas.gameData.currentTrack = track;
          for (int slot = 0; slot < CarConfig.aiCarIds[track].length; slot++) {
            MainCanvas.levelSlots[(slot + 1)] = CarConfig.aiCarIds[track][slot];
          }
          // cars starts with the single entry 0, so car 0 is always a candidate; carUnlocked
          // entries equal to -1 are not added.
          int[] cars = new int[1];
          for (int index = 1; index < MainCanvas.gameData.carUnlocked.length - 1; index++) {
            if (MainCanvas.gameData.carUnlocked[index] != -1)
            {
              cars = DrawUtil.append(cars, MainCanvas.gameData.carUnlocked[index]);
            }
          }
          int car = Math.abs(this.random.nextInt() % cars.length);
          car = cars[car];
          MainCanvas.levelSlots[0] = car;
        }
        // The playerRank increment is persisted as entry 13 of the "ff7_data" store, and nextState
        // -1 leaves the change to phase 2 and loadProgress 0.
        CarConfig data = MainCanvas.gameData;
        data.playerRank = (data.playerRank + 1);
        MainCanvas.loadProgress = 0;
        MainCanvas.phase = 2;
        MainCanvas.gameMode = 1;
        MainCanvas.nextState = -1;
        ImageCache.saveInt("ff7_data", 13, MainCanvas.gameData.playerRank);
        this.finished = true;
        break;
      case 2: 
        MainCanvas.nextState = 28;
        this.finished = true;
        break;
      case 3: 
        MainCanvas.nextState = 10;
        this.finished = true;
        break;
      case 4: 
        QQSMS qqsms = new QQSMS(GameCanvasBase.midlet);
        String gameCenterUrl = qqsms.getGameCenterUrl();
        try
        {
          GameCanvasBase.midlet.platformRequest(gameCenterUrl);
        }
        catch (Exception e)
        {
        }
        break;
      case 5: 
        MainCanvas.shopMode = 0;
        MainCanvas.nextState = 30;
        this.finished = true;
        break;
      case 6: 
        MainCanvas.nextState = 8;
        this.finished = true;
        break;
      case 7: 
        MainCanvas.nextState = 9;
        this.finished = true;
        break;
      case 8: 
        MainCanvas.nextState = 20;
        this.finished = true;
        break;
      case 9: 
        MainCanvas.confirmMode = 1;
        MainCanvas.confirmReturnState = 6;
        MainCanvas.nextState = 18;
        this.finished = true;
      }
      MainCanvas.soundManager.onConfirm();
    }
  }
  
  /**
   * Both arrow animations share one png, the menu icon maps to option_icon.png, and any other path
   * returns null.
   */
  private static String toPngPath(String path)
  {
    String pngPath = null;
    if ((path.equals("/arrow_up.anu")) || (path.equals("/arrow_down.anu"))) {
      pngPath = "/arrow_down.png";
    } else if (path.equals("/mainmenuicon.anu")) {
      pngPath = "/option_icon.png";
    }
    return pngPath;
  }
  
  /**
   * set and setCount are not used; the whole png for the path is loaded.
   */
  public final Image[] loadImages(String path, int set, int setCount)
  {
    return ResourceLoader.loadImages(toPngPath(path));
  }
  
  /**
   * sheetIndex and frameCount are not used; only the given rectangle of the mapped png is cut out.
   */
  public final Image[] loadAnimation(String path, int sheetIndex, int x, int y, int width, int height, int frameCount)
  {
    return ResourceLoader.loadImageRegion(toPngPath(path), x, y, width, height);
  }
}
