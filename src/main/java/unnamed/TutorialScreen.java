/*
 * About screen: the constructor wraps a fixed block of credits text into lines measured with the
 * small system font and works out how far the view can scroll. It loads the background and title
 * images, and loads the up arrow, down arrow and right soft-key animations through ResourceLoader,
 * passing itself as the Screen. ResourceLoader calls back into loadImages and loadAnimation, which
 * use resourcePath to turn each animation name into an image file. It also prerenders a 55 by 16
 * soft-key image with the fixed label drawn through MainCanvas.fontManager.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TutorialScreen implements Screen
{
    private int footerHeight;
    public int marginLeft;
    public int textTop;
    public int viewHeight;
    public int lineHeight;
    public int maxScroll;
    public int scrollOffset;
    public int totalLines;
    public boolean exitRequested;
    public boolean pressed;
    public String[] lines;
    public Font font;
    public Image background;
    public Image titleImage;
    private PlacedSprite upArrow;
    private PlacedSprite downArrow;
    public PlacedSprite rightSoft;
    public Image softKeyImage;
    
    public TutorialScreen() {
        this.footerHeight = 36;
        this.marginLeft = 5;
        this.textTop = 65;
        // Visible text height is the screen height less the 36-pixel footer and the 65-pixel top;
        // a 320-pixel screen gives 219.
        this.viewHeight = MainCanvas.screenHeight2 - this.footerHeight - this.textTop;
        this.scrollOffset = 0;
        this.totalLines = 0;
        this.font = Font.getFont(0, 0, 8);
        this.lineHeight = this.font.getHeight();
        // Room for 300 lines; wrapText stops once the array is full.
        this.lines = new String[300];
        this.totalLines = this.wrapText("游戏名称：终极杀阵II\r\n开发商：星河互动工作室\r\n发行商：远帆娱乐\r\n客服电话：000-00000000\r\n客服email：support@studio.example\r\n公司网站：www.studio.example", MainCanvas.screenWidth2 - 2 * this.marginLeft, 0, this.lines);
        // Rounds the view height down to whole lines; 219 with a 16-pixel font gives 13 * 16 =
        // 208.
        this.maxScroll = this.viewHeight / this.font.getHeight() * this.font.getHeight();
        this.background = ImageCache.loadImage("ui_screenbg");
        this.titleImage = ImageCache.loadImage("about_title");
        (this.upArrow = new PlacedSprite(ResourceLoader.loadAnimation("/arrow_up.anu", true, this), MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2)).setAnimation(0);
        this.upArrow.loopFrame = 0;
        (this.downArrow = new PlacedSprite(ResourceLoader.loadAnimation("/arrow_down.anu", true, this), MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2)).setAnimation(0);
        this.downArrow.loopFrame = 0;
        (this.rightSoft = new PlacedSprite(ResourceLoader.loadAnimation("/UI_RightSoft.anu", true, this), MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2)).setAnimation(0);
        this.rightSoft.loopFrame = -1;
        final Image softKeyBg = ImageCache.loadImage("softkeybg");
        this.softKeyImage = Image.createImage(55, 16);
        final Graphics graphics = this.softKeyImage.getGraphics();
        // Anchor 40 is BOTTOM|RIGHT, so the background's bottom-right corner sits on the image's
        // bottom-right corner.
        graphics.drawImage(softKeyBg, this.softKeyImage.getWidth(), this.softKeyImage.getHeight(), 40);
        // The label is placed from the right edge: its measured width plus 20 pixels in from the
        // image edge, two pixels down.
        MainCanvas.fontManager.drawWrappedShadow(graphics, "返回", this.softKeyImage.getWidth() - 20 - TextMetrics.stringWidth("返回"), 2, 40, this.softKeyImage.getHeight() - 2, false, 16777215);
    }
    
    // splits text into lines no wider than maxWidth, breaking at '\n'; returns the line count
    private int wrapText(final String text, final int maxWidth, final int unused, final String[] out) {
        int end = 0;
        int width = 0;
        int start = 0;
        int count = 0;
        boolean lineBreak = false;
        // Grows the candidate line one character at a time, measuring it with each '\r' treated as
        // a space, and steps back one character when it becomes too wide.
        while (end <= text.length() && end >= 0) {
            String line = text.substring(start, end);
            line = line.replace('\r', ' ');
            if ((width = this.font.stringWidth(line)) > maxWidth) {
                --end;
                line = line.substring(0, line.length() - 1);
            }
            if (end < text.length()) {
                lineBreak = text.substring(end, end + 1).equals("\n");
            }
            // A line is emitted when it reaches the width limit or the next character is a
            // newline, and the newline is then skipped.
            if (width >= maxWidth || lineBreak) {
                out[count] = line;
                start = end;
                ++count;
            }
            if (lineBreak) {
                ++start;
                ++end;
            }
            if (count >= out.length) {
                return count;
            }
            ++end;
        }
        // After the loop end is one past the text, so end - 1 closes the remaining tail when more
        // than one character remains.
        if (width < maxWidth && end > start + 1) {
            out[count] = text.substring(start, end - 1);
            ++count;
        }
        return count;
    }
    
    /**
     * Both arrow animations share one image file; any other name yields null.
     */
    private static String resourcePath(final String name) {
        String path = null;
        if (name.equals("/arrow_up.anu") || name.equals("/arrow_down.anu")) {
            path = "/arrow_down.png";
        }
        else if (name.equals("/UI_RightSoft.anu")) {
            path = "/softkey.png";
        }
        return path;
    }
    
    @Override
    public final Image[] loadImages(final String name, final int arg1, final int arg2) {
        // The two numeric arguments are not used; only the mapped path decides which images load.
        return ResourceLoader.loadImages(resourcePath(name));
    }
    
    @Override
    public final Image[] loadAnimation(final String name, final int arg1, final int x, final int y, final int width, final int height, final int arg6) {
        // Cuts the requested rectangle out of the mapped image file.
        return ResourceLoader.loadImageRegion(resourcePath(name), x, y, width, height);
    }
}
