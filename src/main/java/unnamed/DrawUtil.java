package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers: image regions, digit strips, wrapped text and small array and image utilities.
 */
public final class DrawUtil {
	/**
	 * Scroll counter of drawWrappedText (8 per pixel); callers set it to 0 when a new text starts.
	 */
	public static int scrollOffset;

	private static int anchorX(int x, int w, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			return x - w / 2;
		}
		// HCENTER wins over RIGHT. LEFT or no horizontal flag leaves x unchanged.
		return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
	}

	private static int anchorY(int y, int h, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			return y - h / 2;
		}
		return (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
	}

	/** Draws the (sx, sy, w, h) part of img at x, y placed by anchor, clipped to that part. */
	public static void drawRegion(Graphics g, int x, int y, Image img, int sx, int sy, int w, int h, int anchor) {
		x = anchorX(x, w, anchor);
		y = anchorY(y, h, anchor);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// clipRect intersects with the current clip, so the region can only narrow it. The old
		// clip is restored afterwards.
		g.clipRect(x, y, w, h);
		// Shifted so that pixel (sx, sy) of img lands on x, y.
		g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/** Same arguments as Graphics.drawRegion. */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
	}

	/** Tiles an image over the rectangle. */
	public static void fillWithImage(Graphics g, int x, int y, int w, int h, Image tile) {
		// Tiles are not clipped, so the last row and column can spill past w and h. The tile must
		// have a non-zero size or the loop never ends.
		for (int ty = y; ty < y + h; ty += tile.getHeight()) {
			for (int tx = x; tx < x + w; tx += tile.getWidth()) {
				g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** Draws s from a strip of glyphs equal cells: digits 0-9, then "+" in cell 10. */
	public static void drawNumber(Graphics g, Image digits, String s, int x, int y, int anchor, int glyphs) {
		// Cell width is the strip width over glyphs: a 110-pixel strip with 11 glyphs has 10-pixel
		// cells.
		int w = digits.getWidth() / glyphs;
		int h = digits.getHeight();
		x = anchorX(x, w * s.length(), anchor);
		y = anchorY(y, h, anchor);
		for (int i = 0; i < s.length(); ++i) {
			// Any other char, and '+' when glyphs is 10 or less, is skipped but still takes its
			// cell.
			int cell = s.charAt(i) == '+' ? 10 : s.charAt(i) - '0';
			if (cell >= 0 && cell < glyphs) {
				drawRegion(g, x + i * w, y, digits, cell * w, 0, w, h, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public static void drawWrappedText(Graphics g, int x, int y, int w, int h, String text) {
		drawWrappedText(g, x, y, w, h, text, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * System font in the current colour, wrapped to w and clipped to h; '#', as in the tips, breaks
	 * a line. Text taller than h scrolls up and comes back in from below.
	 */
	public static void drawWrappedText(Graphics g, int x, int y, int w, int h, String text, int anchor) {
		Font font = g.getFont();
		Vector lines = new Vector();
		int start = 0;
		for (int i = 0; i < text.length(); ++i) {
			// The break char itself is dropped.
			if (text.charAt(i) == '\n' || text.charAt(i) == '#') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
			} else if (i > start && font.substringWidth(text, start, i + 1 - start) > w) {
				lines.addElement(text.substring(start, i));
				start = i;
			}
		}
		// Always added, so text ending in '#' or '\n' gives a trailing empty line.
		lines.addElement(text.substring(start));
		int textHeight = lines.size() * font.getHeight();
		int offset = 0;
		if (textHeight > h) {
			// Each call moves the text 1/8 pixel. After the whole text has left the top it
			// restarts h below. Example: 3 lines of 12 px (36) in h = 24 run offsets 0..36, then
			// from -24. The counter is shared by every caller.
			if (++scrollOffset > textHeight * 8) {
				scrollOffset = -h * 8;
			}
			offset = scrollOffset / 8;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int i = 0; i < lines.size(); ++i) {
			g.drawString((String) lines.elementAt(i), x, y - offset + i * font.getHeight(), anchor);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/** System-font text with a shadow one pixel down and right. */
	public static void drawColoredText(Graphics g, String s, int x, int y, int anchor, int shadowColor, int color) {
		g.setColor(shadowColor);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** A copy brightened by level on each colour channel. */
	public static Image tintImage(Image image, int level) {
		int[] rgb = ImageUtil.getRgb(image);
		for (int i = 0; i < rgb.length; ++i) {
			int p = rgb[i];
			int r = Math.min(255, (p >> 16 & 0xFF) + level);
			int gr = Math.min(255, (p >> 8 & 0xFF) + level);
			int b = Math.min(255, (p & 0xFF) + level);
			// Alpha is kept unchanged.
			rgb[i] = (p & 0xFF000000) | r << 16 | gr << 8 | b;
		}
		return ImageUtil.createRgbImage(rgb, image.getWidth(), image.getHeight());
	}

	public static void drawTinted(Graphics g, int x, int y, Image image, int level, int anchor) {
		g.drawImage(tintImage(image, level), x, y, anchor);
	}

	/** A copy one longer, ending with value. */
	public static int[] append(int[] values, int value) {
		int[] result = new int[values.length + 1];
		System.arraycopy(values, 0, result, 0, values.length);
		result[values.length] = value;
		return result;
	}

	/** A copy without the element at index. */
	public static byte[] removeAt(byte[] values, int index) {
		// index must be in 0..length-1. An empty array cannot be shortened.
		byte[] result = new byte[values.length - 1];
		System.arraycopy(values, 0, result, 0, index);
		System.arraycopy(values, index + 1, result, index, result.length - index);
		return result;
	}

	/** A font glyph key: one UCS-2 char, low byte first. */
	public static String decodeKey(byte[] key) {
		// key needs at least two bytes.
		return String.valueOf((char) ((key[0] & 0xFF) | (key[1] & 0xFF) << 8));
	}

	/** Lines needed for len chars at perLine a line, rounded up. */
	public static int countLines(int len, int perLine) {
		// 10 chars at 4 a line gives 3. perLine must be positive.
		return (len + perLine - 1) / perLine;
	}

	/** A copy where pixels of colour key get the given alpha (0 = transparent). */
	public static Image makeTransparent(Image image, int alpha, int key) {
		int[] rgb = ImageUtil.getRgb(image);
		for (int i = 0; i < rgb.length; ++i) {
			if ((rgb[i] & 0xFFFFFF) == key) {
				// Only the low 24 bits are compared, so key must hold no alpha bits.
				rgb[i] = alpha << 24 | key;
			}
		}
		return ImageUtil.createRgbImage(rgb, image.getWidth(), image.getHeight());
	}
}
