/*
 * Holds the images and sprites of the continue menu. The constructor loads the two arrow sprites,
 * the soft-key animation and the background, and pre-renders the "确定" label over the soft-key
 * background into a 55 by 16 image. The resource loader calls back loadImages and loadAnimation,
 * which pick each animation's image file by its name.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Continue or start over (state 24); MainCanvas.runContinueMenu draws it and reads its keys. */
public final class ContinueScreen implements Screen {
   public Image background;
   public Image softkeyImage;
   public PlacedSprite softkeyAnim;
   public PlacedSprite leftArrow;
   public PlacedSprite rightArrow;
   public boolean closing;
   public boolean finished;
   // 0 continue, 1 start over
   public int selection;
   public int blinkTimer;
   /**
    * One x, y pair for each selection index, continue first.
    */
   public int[][] itemPositions = new int[][]{{58, 103}, {58, 132}};

   public ContinueScreen() {
      this.leftArrow = this.sprite("/arrow_left.anu", 0);
      this.rightArrow = this.sprite("/arrow_right.anu", 0);
      this.softkeyAnim = this.sprite("/UI_LeftSoft.anu", -1);
      this.background = ImageCache.loadImage("ui_screenbg");
      this.softkeyImage = Image.createImage(55, 16);
      Graphics g = this.softkeyImage.getGraphics();
      // Anchor 40 is BOTTOM | RIGHT, so the background's bottom-right corner lands on the image's
      // own corner at 55, 16.
      g.drawImage(ImageCache.loadImage("softkeybg"), 55, 16, 40);
      MainCanvas.fontManager.drawWrappedShadow(g, "确定", 20, 2, 35, 14, false, 16777215);
   }

   private PlacedSprite sprite(String anu, int loopFrame) {
      PlacedSprite s = new PlacedSprite(ResourceLoader.loadAnimation(anu, true, this), MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
      s.setAnimation(0);
      s.loopFrame = loopFrame;
      return s;
   }

   /**
    * Only the left soft-key animation reads the soft-key image; any other name, here the two
    * arrows, reads the arrow image.
    */
   private static String imagePath(String anu) {
      return anu.equals("/UI_LeftSoft.anu") ? "/softkey.png" : "/arrow.png";
   }

   public final Image[] loadImages(String anu, int unused1, int unused2) {
      return ResourceLoader.loadImages(imagePath(anu));
   }

   public final Image[] loadAnimation(String anu, int unused1, int x, int y, int width, int height, int unused2) {
      return ResourceLoader.loadImageRegion(imagePath(anu), x, y, width, height);
   }
}
