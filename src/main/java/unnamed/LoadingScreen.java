/*
 * Loads the loading bar background and bar images once, at construction. As a Screen it answers
 * image requests for animations; only "/loading.anu" maps to an image file, "/loading.png", and
 * any other path passes null to ResourceLoader. The font field holds a small bold system font.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class LoadingScreen implements Screen {

	public Image loadingBarBg;
	public Image loadingBar;
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public LoadingScreen() {
		this.loadingBarBg = ImageCache.loadImage("loadingbar_bg");
		this.loadingBar = ImageCache.loadImage("loadingbar");
	}

	private static String getImagePath(String animPath) {
		String result = null;
		if (animPath.equals("/loading.anu")) {
			result = "/loading.png";
		}
		return result;
	}

	public final Image[] loadImages(String animPath, int animIndex, int frameIndex) {
		return ResourceLoader.loadImages(getImagePath(animPath));
	}

	public final Image[] loadAnimation(String animPath, int animIndex, int x, int y, int width, int height, int frameIndex) {
		return ResourceLoader.loadImageRegion(getImagePath(animPath), x, y, width, height);
	}
}
