package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loads .anu animations and cuts PNG sheets for them.
 * <p>
 * An .anu file is big-endian: the MeshData tables in declaration order, each as a short count n then
 * n values (shorts, ints for the int tables): frameIndices, frames, parts, modules, arcs, lines,
 * rects, roundRects, setStarts, partRanges. Part range start/end are offsets into parts (4 per part).
 */
public final class ResourceLoader {
	private static short[] readShorts(DataInputStream in) throws Exception {
		// The count is a signed short, so a table holds at most 32767 values.
		short[] values = new short[in.readShort()];
		for (int i = 0; i < values.length; ++i) {
			values[i] = in.readShort();
		}
		return values;
	}

	private static int[] readInts(DataInputStream in) throws Exception {
		int[] values = new int[in.readShort()];
		for (int i = 0; i < values.length; ++i) {
			values[i] = in.readInt();
		}
		return values;
	}

	/**
	 * Reads the .anu and asks owner for the images of each image set: one image per module when
	 * perModule, else the whole sheet.
	 */
	public static MeshData loadAnimation(String anuPath, boolean perModule, Screen owner) {
		MeshData mesh = new MeshData(perModule);
		try {
			DataInputStream in = new DataInputStream(ImageCache.openStream(anuPath));
			// Read order must match the file layout; one table out of order shifts every later
			// one.
			mesh.frameIndices = readShorts(in);
			mesh.frames = readShorts(in);
			mesh.parts = readShorts(in);
			mesh.modules = readShorts(in);
			mesh.arcs = readInts(in);
			mesh.lines = readInts(in);
			mesh.rects = readInts(in);
			mesh.roundRects = readInts(in);
			mesh.setStarts = readShorts(in);
			mesh.partRanges = readShorts(in);
			in.close();
			for (int set = 0; set < mesh.setStarts.length; ++set) {
				if (perModule) {
					// Modules are 4 shorts (x, y, w, h); a set runs to the next set's start, the
					// last to the end of modules.
					int end = set + 1 < mesh.setStarts.length ? mesh.setStarts[set + 1] : mesh.modules.length / 4;
					Image[][] images = new Image[end - mesh.setStarts[set]][];
					for (int module = mesh.setStarts[set]; module < end; ++module) {
						// module << 2 is the module's first short; e.g. module 3 starts at index
						// 12.
						int i = module << 2;
						images[module - mesh.setStarts[set]] = owner.loadAnimation(anuPath, set, mesh.modules[i], mesh.modules[i + 1], mesh.modules[i + 2], mesh.modules[i + 3], module);
					}
					// Sets are appended in order, so images.elementAt(set) belongs to that set.
					mesh.images.addElement(images);
				} else {
					mesh.images.addElement(owner.loadImages(anuPath, set, mesh.setStarts.length));
				}
			}
		} catch (Exception e) {
			System.out.println("cannot load " + anuPath);
		}
		return mesh;
	}

	/** The whole PNG as element 0; null for a null path. */
	public static Image[] loadImages(String pngPath) {
		if (pngPath == null) {
			return null;
		}
		return new Image[] {ImageCache.loadImage(pngPath)};
	}

	/** One rectangle of the PNG as element 0; null for a null path. */
	public static Image[] loadImageRegion(String pngPath, int x, int y, int w, int h) {
		if (pngPath == null) {
			return null;
		}
		return new Image[] {Image.createImage(ImageCache.loadImage(pngPath), x, y, w, h, Sprite.TRANS_NONE)};
	}
}
