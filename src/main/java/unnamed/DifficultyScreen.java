/*
 * Shows the help text in pages. The constructor gathers eight tips and wraps them into lines that
 * fit the screen width less 10 pixels. It also renders the back soft-key label. paint runs each
 * frame with the key bits: it draws the visible page of lines, moves a page on UP or DOWN, and on
 * a key in 0xA00000 plays the soft-key animation before setting finished.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Help page (main-menu item 7, pause item "帮助信息"): the control and mode tips, a page per UP/DOWN. */
public final class DifficultyScreen implements Screen {
   public boolean finished;
   private boolean inRace;
   private boolean closing;
   private Font font = Font.getFont(0, 0, 8);
   private Vector lines = new Vector();
   private int textTop = 40;
   private int page;
   private int scroll;
   private Image background;
   private Image softkeyImage;
   private PlacedSprite softkeyAnim;

   public DifficultyScreen(boolean inRace) {
      this.inRace = inRace;
      // controls, nitro, the modes, then race, mine and death chase
      String[] tips = new String[]{TipScreen2.tips[6], TipScreen.tips[6], TipScreen.tips[7], TipScreen.tips[1], TipScreen2.tips[7], TipScreen2.tips[3], TipScreen2.tips[4], TipScreen2.tips[5]};
      int width = MainCanvas.screenWidth2 - 10;
      StringBuffer line = new StringBuffer();
      for(int i = 0; i < tips.length; ++i) {
         // wraps by width; '#' in a tip marks a line break
         for(int k = 0; k < tips[i].length(); ++k) {
            char c = tips[i].charAt(k);
            // A '#' or a character that would overflow the width flushes the current line. The '#'
            // itself is dropped, and the overflowing character starts the next line.
            if(c == '#' || this.font.stringWidth(line.toString()) + this.font.charWidth(c) > width) {
               this.lines.addElement(line.toString());
               line.setLength(0);
            }

            if(c != '#') {
               line.append(c);
            }
         }

         // The last partial line of each tip is flushed, then an empty line separates it from the
         // next tip.
         this.lines.addElement(line.toString());
         this.lines.addElement("");
         line.setLength(0);
      }

      // The text area's height in pixels, rounded down to whole lines. For example, a 208-pixel
      // screen with a 16-pixel font gives (208 - 36 - 40) / 16 * 16 = 128, which is 8 lines.
      this.page = (MainCanvas.screenHeight2 - 36 - this.textTop) / this.font.getHeight() * this.font.getHeight();
      this.background = ImageCache.loadImage("ui_screenbg");
      this.softkeyImage = Image.createImage(55, 16);
      Graphics g = this.softkeyImage.getGraphics();
      g.drawImage(ImageCache.loadImage("softkeybg"), 55, 16, 40);
      MainCanvas.fontManager.drawWrappedShadow(g, "返回", 35 - TextMetrics.stringWidth("返回"), 2, 40, 14, false, 16777215);
      this.softkeyAnim = new PlacedSprite(ResourceLoader.loadAnimation("/UI_RightSoft.anu", true, this), MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
      this.softkeyAnim.setAnimation(0);
      this.softkeyAnim.loopFrame = -1;
   }

   public final void paint(Graphics g, int keys) {
      int w = MainCanvas.screenWidth2;
      int h = MainCanvas.screenHeight2;
      int lineHeight = this.font.getHeight();
      g.drawImage(this.background, w / 2, h / 2, 3);
      g.drawImage(this.softkeyImage, w, h - 1, 40);
      this.softkeyAnim.drawAt(g, w - 8, h - 9);
      g.setFont(this.font);
      g.setColor(16777215);
      g.drawString("帮助信息", w / 2, 14, 17);
      // scroll is in pixels and only moves in whole pages, so first is always the first line of a
      // page.
      int first = this.scroll / lineHeight;
      for(int i = first; i < this.lines.size() && i < first + this.page / lineHeight; ++i) {
         g.drawString((String)this.lines.elementAt(i), 5, this.textTop + (i - first) * lineHeight, 20);
      }

      if(this.closing) {
         // leaves once the soft-key animation reaches its last frame; the race only needs finished
         if(this.softkeyAnim.frame >= this.softkeyAnim.frameCount - 1) {
            if(!this.inRace) {
               MainCanvas.nextState = 6;
            }

            this.finished = true;
         }

         this.softkeyAnim.updateAnimation();
      }

      if((keys & 4096) != 0) {
         GameCanvasBase.resetKeys();
         // Moving by whole pages from 0 keeps scroll at 0 or above.
         if(this.scroll > 0) {
            this.scroll -= this.page;
         }
      }

      if((keys & 8192) != 0) {
         GameCanvasBase.resetKeys();
         // Turns the page only while lines lie past the current page. For example, 20 lines of 16
         // pixels (320) with a 128 page go 0, 128, 256, then stop, since 384 is not below 320.
         if(this.scroll + this.page < this.lines.size() * lineHeight) {
            this.scroll += this.page;
         }
      }

      if((keys & 0xA00000) != 0) {
         GameCanvasBase.resetKeys();
         this.closing = true;
      }
   }

   /**
    * Every animation name maps to the soft-key image.
    */
   public final Image[] loadImages(String anu, int unused1, int unused2) {
      return ResourceLoader.loadImages("/softkey.png");
   }

   public final Image[] loadAnimation(String anu, int unused1, int x, int y, int width, int height, int unused2) {
      return ResourceLoader.loadImageRegion("/softkey.png", x, y, width, height);
   }
}
