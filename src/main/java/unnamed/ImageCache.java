/*
 * Loads images and raw bytes from the application's resources, and keeps the saved game in an MIDP
 * record store. Decoded images stay in a static table. Each record helper opens the store, does
 * one read or write, and closes it again. Every write goes through write, which appends or
 * replaces by record id. readInts and readByteTable decode the bytes of readBytes in the layout
 * that toBytes produces.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Images by name, resource bytes and streams, and the record store that keeps the saved game.
 * Records hold an int as 4 bytes, an int[] as 4 bytes per value and a byte[][] row after row.
 */
public final class ImageCache {
	/**
	 * Keyed by the name exactly as passed, so "car" and "/car.png" become two entries for one
	 * image; entries are never removed.
	 */
	private static Hashtable images = new Hashtable();

	/** Loads "/" + name + ".png" ("/" and ".png" added only when missing), once per name. */
	public static Image loadImage(String name) {
		Image image = (Image) images.get(name);
		if (image == null) {
			String path = name.startsWith("/") ? name : "/" + name;
			if (!path.endsWith(".png")) {
				path = path + ".png";
			}
			try {
				image = Image.createImage(path);
			} catch (Exception e) {
				System.out.println("image not found: " + path);
				// A failed load is not cached, so each later call for that name tries the resource
				// again and prints again.
				return null;
			}
			images.put(name, image);
		}
		return image;
	}

	public static InputStream openStream(String path) {
		return ImageCache.class.getResourceAsStream(path);
	}

	/** The whole resource, or null when it is missing. */
	public static byte[] loadBytes(String path) {
		try {
			InputStream in = openStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// A missing resource makes openStream return null, so the read throws and the catch
			// turns that into the null result.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean recordStoreExists(String store) {
		// MIDP returns null rather than an empty array when the suite has no stores, hence the
		// null check in the loop condition.
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; ++i) {
			if (names[i].equals(store)) {
				return true;
			}
		}
		return false;
	}

	public static void createRecordStore(String store) {
		try {
			RecordStore.openRecordStore(store, true).closeRecordStore();
		} catch (Exception e) {
		}
	}

	// id 0 appends a record; any other id replaces that record
	private static void write(String store, int id, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			// Record ids in a record store start at 1, so 0 can mark an append without clashing
			// with a real record.
			if (id == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(id, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static byte[] readBytes(String store, int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, false);
			byte[] data = rs.getRecord(id);
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static int readInt(String store, int id) {
		return readInts(store, id)[0];
	}

	public static int[] readInts(String store, int id) {
		byte[] data = readBytes(store, id);
		// Trailing bytes that do not fill a whole int are dropped: a 10-byte record gives 2 ints.
		int[] values = new int[data.length / 4];
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int i = 0; i < values.length; ++i) {
				values[i] = in.readInt();
			}
		} catch (Exception e) {
		}
		return values;
	}

	public static byte[][] readByteTable(String store, int id, int rowLen) {
		byte[] data = readBytes(store, id);
		// A partial last row is dropped: 42 bytes with rowLen 21 give 2 rows, and so do 50.
		byte[][] table = new byte[data.length / rowLen][rowLen];
		for (int i = 0; i < table.length; ++i) {
			System.arraycopy(data, i * rowLen, table[i], 0, rowLen);
		}
		return table;
	}

	private static byte[] toBytes(int[] values) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Each int is written big-endian in 4 bytes, the layout readInts reads back: the value 1
		// becomes 0, 0, 0, 1.
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < values.length; ++i) {
				out.writeInt(values[i]);
			}
		} catch (Exception e) {
		}
		return bytes.toByteArray();
	}

	private static byte[] toBytes(byte[][] table) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < table.length; ++i) {
			// No row length is stored, so readByteTable rebuilds the table only when every row had
			// the row length it is given.
			bytes.write(table[i], 0, table[i].length);
		}
		return bytes.toByteArray();
	}

	public static void addRecord(String store, byte[] data) {
		write(store, 0, data);
	}

	public static void addRecord(String store, int value) {
		write(store, 0, toBytes(new int[] {value}));
	}

	public static void addRecord(String store, int[] values) {
		write(store, 0, toBytes(values));
	}

	public static void addRecord(String store, byte[][] table) {
		write(store, 0, toBytes(table));
	}

	public static void saveInt(String store, int id, int value) {
		write(store, id, toBytes(new int[] {value}));
	}

	public static void setRecord(String store, int id, byte[] data) {
		write(store, id, data);
	}

	public static void setRecord(String store, int id, int[] values) {
		write(store, id, toBytes(values));
	}

	public static void setRecord(String store, int id, byte[][] table) {
		write(store, id, toBytes(table));
	}
}
