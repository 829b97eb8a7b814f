/*
 * Shows one of eight fixed hint texts in a box across the screen with an OK softkey label. The
 * constructor builds the label image and softkey sprite once, and draw repaints the box every
 * frame until a confirm or back key bit sets finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TipScreen2 implements Screen {
   private int tipIndex;
   public boolean finished;
   private PlacedSprite okSoftkey;
   private Image okSoftkeyImage;
   static String[] tips = new String[]{"这里可以用比赛中达成成就所获得的成就点数来解锁敌人，进行生死之战的巅峰对决！赌上极道车神的荣誉！", "这里可以用比赛中赢得的金钱对自己爱车的零件进行升级，升级后将有更优异的性能！每个零件都有三级哦！", "这里可以查询获得成就的方法及获得情况，达成成就后可以赢得相应的荣誉点数，来激活死亡竞技场的对手！", "注意：矿洞模式下需要手动换挡！当仪表盘的指针变为绿色时，按方向键上键进行手动换挡。另外，本关赛车的方向控制完全是自动的哦！", "请注意界面下方提示，快速按下对应的数字键才能顺利通过岔路，否则可是要翻车的哦！", "想在死亡追逐赛中取胜，唯一条件就是在到达终点前，把所有对手车撞飞！", "操作小提示：左右键可控制车辆#转向，确定键可喷射氮气加速，全程自动加速。", "要想在竞速赛模式中获胜，你就必须超越所有对手，第一名到达终点！"};

   /**
    * tipIndex must be 0..7, because draw indexes tips with it unchecked. The shared
    * DrawUtil.scrollOffset is reset to 0 before the first draw.
    */
   public TipScreen2(int tipIndex) {
      this.tipIndex = tipIndex;
      DrawUtil.scrollOffset = 0;
      Image softkeyBg = ImageCache.loadImage("softkeybg");
      this.okSoftkeyImage = Image.createImage(55, 16);
      Graphics g;
      (g = this.okSoftkeyImage.getGraphics()).drawImage(softkeyBg, this.okSoftkeyImage.getWidth(), this.okSoftkeyImage.getHeight(), 40);
      MainCanvas.fontManager.drawWrappedShadow(g, "确定", 20, 2, this.okSoftkeyImage.getWidth() - 20, this.okSoftkeyImage.getHeight() - 2, false, 16777215);
      this.okSoftkey = new PlacedSprite(ResourceLoader.loadAnimation("/UI_LeftSoft.anu", true, this), MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
      this.okSoftkey.setAnimation(0);
      this.okSoftkey.loopFrame = -1;
   }

   public final void draw(Graphics graphics, int keyState) {
      // The box is 60 pixels tall at y 80, or 130 on 240-wide screens. Anchor 24 hangs the label
      // from the box's bottom-right corner, and the text area is inset 5 pixels, giving 230 by 50
      // on a 240-wide screen.
      int boxY = 80;
      if (MainCanvas.screenWidth2 == 240) {
         boxY = 130;
      }

      graphics.setColor(2904694);
      graphics.fillRect(0, boxY, MainCanvas.screenWidth2, 60);
      graphics.drawImage(this.okSoftkeyImage, MainCanvas.screenWidth2, boxY + 60, 24);
      this.okSoftkey.drawAt(graphics, MainCanvas.screenWidth2 - this.okSoftkeyImage.getWidth() + 8, boxY + 60 + 8);
      graphics.setColor(16777215);
      DrawUtil.drawWrappedText(graphics, 5, boxY + 5, MainCanvas.screenWidth2 - 10, 50, tips[this.tipIndex]);
      // confirm or back closes the tip
      if ((keyState & 65536) != 0 || (keyState & 8388608) != 0) {
         GameCanvasBase.resetKeys();
         this.finished = true;
      }

   }

   public final Image[] loadImages(String path, int unused1, int unused2) {
      return ResourceLoader.loadImages(resolveImagePath(path));
   }

   public final Image[] loadAnimation(String path, int unused1, int x, int y, int width, int height, int unused2) {
      return ResourceLoader.loadImageRegion(resolveImagePath(path), x, y, width, height);
   }

   /**
    * Only the left-softkey animation is known; any other name yields null.
    */
   private static String resolveImagePath(String animationPath) {
      String imagePath = null;
      if (animationPath.equals("/UI_LeftSoft.anu")) {
         imagePath = "/softkey.png";
      }

      return imagePath;
   }
}
