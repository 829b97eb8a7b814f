package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Pixel-level image helpers.
 */
public final class ImageUtil {
	public static Image createRgbImage(int[] rgb, int w, int h) {
		return Image.createRGBImage(rgb, w, h, true);
	}

	/** Nearest-neighbour scale to a new w x h image; mode 0 is the only one used. */
	public static Image scaleImage(Image image, int w, int h, int mode) {
		int srcW = image.getWidth();
		int srcH = image.getHeight();
		int[] src = getRgb(image);
		int[] dst = new int[w * h];
		for (int y = 0; y < h; ++y) {
			// Whole source row picked by integer division before the multiply; e.g. srcH 8, h 4, y
			// 3 reads row 6.
			int row = y * srcH / h * srcW;
			for (int x = 0; x < w; ++x) {
				// Source column x * srcW / w: shrinking width 4 to 2, x 1 reads column 2.
				dst[y * w + x] = src[row + x * srcW / w];
			}
		}
		return createRgbImage(dst, w, h);
	}

	/** All pixels as ARGB, row-major. */
	public static int[] getRgb(Image image) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		return rgb;
	}
}
