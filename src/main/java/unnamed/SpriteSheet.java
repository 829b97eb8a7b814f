/*
 * Caches decoded images by name: get returns the stored SpriteSheet or loads the image, keeps its
 * size and RGB pixels, and stores it. clearCache swaps in an empty table and asks for garbage
 * collection. splitFrames is separate and builds six shrinking copies of an RGB buffer.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	public Image[] frames;
	private static Hashtable cache = new Hashtable();
	public int width;
	public int height;
	public int[] pixels;

	// Builds six frames, each scaled down by one sixth of the height more than the previous
	public static Image[] splitFrames(int[] rgb, int width, int height) {
		System.out.println("RGB" + rgb);
		Image image = ImageUtil.createRgbImage(rgb, width, height);
		Image[] images = new Image[6];
		// Integer step, e.g. width 90 and height 60 give heights 60, 50, 40, 30, 20, 10 and widths
		// 90, 75, 60, 45, 30, 15; with height 64 the step is 10 and the last frame is 14 high.
		int step = height / images.length;
		int i = 0;
		while (i < images.length) {
			int frameHeight = height - step * i;
			int frameWidth = width * frameHeight / height;
			images[i] = ImageUtil.scaleImage(image, frameWidth, frameHeight, 0);
			++i;
		}
		return images;
	}

	public static void clearCache() {
		cache = new Hashtable();
		System.gc();
	}

	public static SpriteSheet get(String name) {
		SpriteSheet sheet = (SpriteSheet) cache.get(name);
		if (sheet == null) {
			sheet = new SpriteSheet(name);
			cache.put(name, sheet);
		}
		return sheet;
	}

	private SpriteSheet(String name) {
		Image image = ImageCache.loadImage(name);
		this.width = image.getWidth();
		this.height = image.getHeight();
		this.pixels = ImageUtil.getRgb(image);
	}
}
