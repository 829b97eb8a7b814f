/*
 * Loads a bitmap font from a resource into a map from character to bitmap, and draws text with it
 * pixel by pixel. The header sets static metrics shared by every instance, so the font loaded last
 * sets the widths used everywhere. stringWidth measures text with those metrics, and drawGlyphs
 * plots one line, using the system font for characters that have no bitmap. drawWrapped splits
 * text into fixed-length lines, renders them once into an offscreen image, keys out the background
 * colour and caches the result. drawWrappedShadow draws the same kind of lines straight onto the
 * target with a one-pixel shadow.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextMetrics
{
    /**
     * Width in pixels of characters up to 0x100.
     */
    private static int narrowWidth;

    /**
     * Width in pixels of characters above 0x100, also used to work out how many characters fit on
     * a line.
     */
    private static int wideWidth;

    private static int lineHeight;

    /**
     * Size in bytes of each wide glyph's bitmap.
     */
    private static int wideGlyphSize;

    /**
     * Size in bytes of bitmaps for characters below 0x80.
     */
    private static int narrowGlyphSize;

    /**
     * Maps each Character to its packed bitmap bytes.
     */
    private Hashtable glyphs;

    /**
     * Key is text, width and colour only, so calls that differ only in height, outline or anchor
     * reuse the same image.
     */
    public Hashtable imageCache;

    public TextMetrics(final String path) {
        this.glyphs = new Hashtable();
        this.imageCache = new Hashtable();
        this.loadFont(path);
    }

    // little-endian 16-bit value
    private static short readShort(final DataInputStream dataInputStream) throws IOException {
        // readByte is signed, so adding 256 brings each byte into 0 to 255; bytes 0x34 then 0x12
        // give 0x1234.
        int byte1 = dataInputStream.readByte();
        if (byte1 < 0) {
            byte1 += 256;
        }
        int byte2 = dataInputStream.readByte();
        if (byte2 < 0) {
            byte2 += 256;
        }
        return (short)(byte1 + (byte2 << 8));
    }

    /**
     * Header order is glyph count, wide width, line height, wide glyph size, narrow width, one
     * skipped byte, narrow glyph size and four reserved bytes, followed by records of a two-byte
     * key and a bitmap. A read failure is printed and keeps the glyphs read so far.
     */
    private void loadFont(final String path) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(ImageCache.openStream(path));
            final short glyphCount = readShort(dataInputStream);
            System.out.println(new StringBuffer().append("字库中共：").append(glyphCount).append("个字").toString());
            TextMetrics.wideWidth = dataInputStream.readByte();
            TextMetrics.lineHeight = dataInputStream.readByte();
            TextMetrics.wideGlyphSize = readShort(dataInputStream);
            TextMetrics.narrowWidth = dataInputStream.readByte();
            dataInputStream.readByte();
            TextMetrics.narrowGlyphSize = readShort(dataInputStream);
            // 32-bit header value, read past but not used
            final int reserved = dataInputStream.readByte() + (dataInputStream.readByte() << 8) + (dataInputStream.readByte() << 16) + (dataInputStream.readByte() << 24);
            for (int i = 0; i < glyphCount; ++i) {
                final byte[] key = { 0, 0 };
                key[0] = dataInputStream.readByte();
                key[1] = dataInputStream.readByte();
                // DrawUtil.decodeKey turns the two key bytes into a string, and its first
                // character is the map key.
                final char ch = DrawUtil.decodeKey(key).charAt(0);
                int size = TextMetrics.wideGlyphSize;
                // Bitmap size is chosen at 0x80, while widths switch at 0x100, so the two
                // thresholds differ.
                if (ch < '\u0080') {
                    size = TextMetrics.narrowGlyphSize;
                }
                final byte[] bitmap = new byte[size];
                dataInputStream.readFully(bitmap);
                this.glyphs.put(new Character(ch), bitmap);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                // If the stream never opened, close throws on null and the catch swallows it.
                dataInputStream.close();
            }
            catch (Exception ex) {
            }
        }
    }

    private static int charWidth(final char c) {
        int width = TextMetrics.wideWidth;
        if (c <= '\u0100') {
            width = TextMetrics.narrowWidth;
        }
        return width;
    }

    /**
     * Each character adds its width plus one pixel of spacing; two wide characters with wideWidth
     * 12 measure 26.
     */
    public static int stringWidth(final String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            width += charWidth(text.charAt(i)) + 1;
        }
        return width;
    }

    // draws each glyph bit by bit; characters missing from the font fall back to the system font
    private void drawGlyphs(final Graphics graphics, final String text, int x, int y) {
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length(); ++i) {
            final char ch = text.charAt(i);
            final byte[] bitmap = (byte[]) this.glyphs.get(new Character(ch));
            if (bitmap != null) {
                final int charWidth = charWidth(ch);
                int px = x;
                int py = y;
                int byteIndex = 0;
                int bitIndex = 0;
                byte bits = bitmap[0];
                while (byteIndex < bitmap.length) {
                    // Shift binds tighter than &, so this tests bit 7 - bitIndex of the byte,
                    // reading each byte from its most significant bit.
                    final int pixel = (int)bits & 1 << 7 - bitIndex % 8;
                    if (pixel != 0) {
                        graphics.drawLine(px, py, px, py);
                    }
                    ++px;
                    ++bitIndex;
                    // Rows wrap after charWidth pixels, not at byte boundaries, so a row can start
                    // in the middle of a byte.
                    if (px == x + charWidth) {
                        px = x;
                        ++py;
                    }
                    if (bitIndex == 8) {
                        bitIndex = 0;
                        ++byteIndex;
                    }
                    if (byteIndex >= bitmap.length) {
                        break;
                    }
                    bits = bitmap[byteIndex];
                }
            }
            else {
                // The fallback is the small plain system font, anchored TOP|LEFT.
                graphics.setFont(Font.getFont(0, 0, 8));
                graphics.drawChar(ch, x, y, 20);
            }
            // A narrow character advances narrowWidth pixels and a wide one advances wideWidth +
            // 1, so narrow text is drawn one pixel per character tighter than stringWidth
            // measures.
            int advance = TextMetrics.wideWidth;
            if (ch <= '\u0100') {
                advance = TextMetrics.narrowWidth - 1;
            }
            x += advance + 1;
        }
    }

    public final void clearCache() {
        this.imageCache.clear();
    }

    public final void drawWrapped(final Graphics graphics, final String text, final int x, final int y, final int width, final int height, final boolean outlined, final int color, final int anchor) {
        if (text == null) {
            return;
        }
        final Image image = (Image) this.imageCache.get(String.valueOf(text) + "_" + width + "_" + color);
        // On a cache hit the stored image is drawn as it is, without redrawing the glyphs.
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
            return;
        }
        // Two extra columns leave room for the outline and shadow offsets of up to two pixels.
        final Image image2 = Image.createImage(width + 2, height);
        final int previousColor = graphics.getColor();
        final Graphics graphics2 = image2.getGraphics();
        // magenta background is keyed out afterwards
        graphics2.setColor(16711935);
        graphics2.fillRect(0, 0, image2.getWidth(), image2.getHeight());
        graphics2.setColor(previousColor);
        int charsPerLine;
        // Text that fits stays on one line; otherwise each line takes width / wideWidth - 1
        // characters, so width 120 with wideWidth 12 gives 9.
        if (width >= stringWidth(text)) {
            charsPerLine = text.length();
        }
        else {
            charsPerLine = width / TextMetrics.wideWidth - 1;
        }
        final int lines = DrawUtil.countLines(text.length(), charsPerLine);
        final int lineStep = TextMetrics.lineHeight + 4;
        // Lines are spaced lineHeight + 4 apart and centred vertically; height 60, 2 lines and
        // lineHeight 12 give step 16, top (60 - 32) / 2 = 14 and the first line at y 15.
        final int top = (height - lines * lineStep) / 2;
        int lineY = top + 1;
        for (int i = 0; i < lines; ++i) {
            String line = null;
            if (i < lines - 1) {
                line = text.substring(i * charsPerLine, (i + 1) * charsPerLine);
            }
            else {
                line = text.substring(i * charsPerLine);
            }
            // The outline draws black copies one pixel right, below, left and above the base point
            // (1, lineY), then the colour on top; the plain style draws a single black copy one
            // pixel down and right.
            if (outlined) {
                graphics2.setColor(0);
                this.drawGlyphs(graphics2, line, 2, lineY);
                this.drawGlyphs(graphics2, line, 1, lineY + 1);
                this.drawGlyphs(graphics2, line, 0, lineY);
                this.drawGlyphs(graphics2, line, 1, lineY - 1);
                graphics2.setColor(color);
                this.drawGlyphs(graphics2, line, 1, lineY);
            }
            else {
                graphics2.setColor(0);
                this.drawGlyphs(graphics2, line, 2, lineY + 1);
                graphics2.setColor(color);
                this.drawGlyphs(graphics2, line, 1, lineY);
            }
            lineY += lineStep;
        }
        final Image transparent = DrawUtil.makeTransparent(image2, 0, 16711935);
        graphics.drawImage(transparent, x, y, anchor);
        // The keyed image is stored under the same key that was looked up above.
        this.imageCache.put(String.valueOf(text) + "_" + width + "_" + color, transparent);
    }

    public final void drawWrappedShadow(final Graphics graphics, final String text, final int x, final int y, final int width, final int height, final boolean outlined, final int color) {
        if (text == null) {
            return;
        }
        // The line length always comes from the wide width, even when the text would fit on one
        // line.
        final int charsPerLine = width / TextMetrics.wideWidth - 1;
        final int lines = DrawUtil.countLines(text.length(), charsPerLine);
        final int lineStep = TextMetrics.lineHeight + 4;
        // Lines are centred vertically inside height, starting from y.
        int lineY = y + (height - lines * lineStep) / 2;
        for (int i = 0; i < lines; ++i) {
            String line = null;
            if (i < lines - 1) {
                line = text.substring(i * charsPerLine, (i + 1) * charsPerLine);
            }
            else {
                line = text.substring(i * charsPerLine);
            }
            graphics.setColor(0);
            this.drawGlyphs(graphics, line, x + 1, lineY + 1);
            graphics.setColor(color);
            this.drawGlyphs(graphics, line, x, lineY);
            lineY += lineStep;
        }
    }
}
