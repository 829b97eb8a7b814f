package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loads .anu animations and cuts PNG sheets for them.
 * <p>
 * An .anu file is big-endian: the MeshData tables in declaration order, each as a short count n then
 * n values (shorts, ints for the int tables): frameIndices, frameTimes, frameFlags, frameIds, colors,
 * offsets, sizes, coords, tiles, palette. Palette start/end are offsets into frameFlags (4 per part).
 */
public final class ResourceLoader {
	private static short[] readShorts(DataInputStream in) throws Exception {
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
			mesh.frameIndices = readShorts(in);
			mesh.frameTimes = readShorts(in);
			mesh.frameFlags = readShorts(in);
			mesh.frameIds = readShorts(in);
			mesh.colors = readInts(in);
			mesh.offsets = readInts(in);
			mesh.sizes = readInts(in);
			mesh.coords = readInts(in);
			mesh.tiles = readShorts(in);
			mesh.palette = readShorts(in);
			in.close();
			for (int set = 0; set < mesh.tiles.length; ++set) {
				if (perModule) {
					int end = set + 1 < mesh.tiles.length ? mesh.tiles[set + 1] : mesh.frameIds.length / 4;
					Image[][] images = new Image[end - mesh.tiles[set]][];
					for (int module = mesh.tiles[set]; module < end; ++module) {
						int i = module << 2;
						images[module - mesh.tiles[set]] = owner.loadAnimation(anuPath, set, mesh.frameIds[i], mesh.frameIds[i + 1], mesh.frameIds[i + 2], mesh.frameIds[i + 3], module);
					}
					mesh.entries.addElement(images);
				} else {
					mesh.entries.addElement(owner.loadImages(anuPath, set, mesh.tiles.length));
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
