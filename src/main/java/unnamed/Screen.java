package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Image callbacks of ResourceLoader.loadAnimation: each screen maps an .anu path to its PNG sheet.
 */
public interface Screen {
	/** Whole sheet of one image set of the .anu. */
	Image[] loadImages(String anuPath, int set, int setCount);

	/** One module rectangle (x, y, w, h) of the sheet of an image set of the .anu. */
	Image[] loadAnimation(String anuPath, int set, int x, int y, int w, int h, int module);
}
