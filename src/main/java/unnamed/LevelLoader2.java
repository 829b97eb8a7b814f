package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Reads a level layout from a byte array into the static entries list of int[4] records, with the
 * object index at element 2. Also creates a Grid.models entry for every "obj" name used.
 */
public class LevelLoader2 {
	public static Vector entries;
	public int[] sourceIndices;
	public int[] targetIndices;
	public long mapWidth;
	public long mapHeight;
	public static int[] frameIds;
	private static int[] frameOffsets;
	private static byte[] frameFlags;
	public static int[] timings;
	public static int[] delays;
	public static String[] names;

	/**
	 * Group tables are indexed by the number after "gbj", so group numbers must be below 64.
	 */
	private static byte maxGroups = 64;
	private static int[][] groupCounts;

	static {
		groupCounts = new int[][] { { 1, 200, 2, 300, 1 }, { 1, 200, 2 },
				{ 1, 200, 2, 300, 1 }, { 1, 200, 2, 300, 1 } };
	}

	public LevelLoader2() {
	}

	public final void load(byte[] data) {
		// Group tables are read lazily during each load and dropped at its end, so anything
		// already here is replaced.
		groupCounts = new int[maxGroups][];

		String[] uniqueNames = null;
		int numBlocks = 0;
		int[] blockOffsets = null;
		int[][] blockTimings = null;
		byte[] nameIndices = null;
		int[] flatSortedOffsets = null;
		int positionSteps = 0;

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			// Fields are read in a fixed order that must match the data layout. Each array is
			// preceded by its length as a short.
			int blockCount = (int) dis.readShort();
			// The block count is followed by that many shorts, which are skipped unread.
			dis.skipBytes(blockCount << 1);
			uniqueNames = new String[dis.readShort()];
			for (int i = 0; i < uniqueNames.length; i++) {
				uniqueNames[i] = dis.readUTF();
			}
			// The cast to long comes before scaling by 1024*1024 so the product cannot overflow
			// int. For example, 3 gives 3145728; as int, any value of 2048 or more would overflow.
			mapWidth = (long) dis.readInt() * 1024 * 1024;
			mapHeight = (long) dis.readInt() * 1024 * 1024;

			blockTimings = new int[(int) dis.readShort()][];
			for (int i = 0; i < blockTimings.length; i++) {
				int numTimings = (int) dis.readShort();
				blockTimings[i] = new int[numTimings];
				for (int j = 0; j < blockTimings[i].length; j++) {
					blockTimings[i][j] = dis.readInt();
				}
			}
			blockOffsets = new int[(int) dis.readShort()];
			for (int i = 0; i < blockOffsets.length; i++) {
				blockOffsets[i] = (int) dis.readShort();
			}
			flatSortedOffsets = new int[(int) dis.readShort()];
			for (int i = 0; i < flatSortedOffsets.length; i++) {
				flatSortedOffsets[i] = dis.readInt();
			}
			nameIndices = new byte[(int) dis.readShort()];
			dis.read(nameIndices);
			positionSteps = dis.readInt();
			frameIds = new int[(int) dis.readShort()];
			for (int i = 0; i < frameIds.length; i++) {
				frameIds[i] = dis.readInt();
			}
			frameOffsets = new int[(int) dis.readShort()];
			for (int i = 0; i < frameOffsets.length; i++) {
				frameOffsets[i] = dis.readInt();
			}
			frameFlags = new byte[(int) dis.readShort()];
			for (int i = 0; i < frameFlags.length; i++) {
				frameFlags[i] = dis.readByte();
			}
			sourceIndices = new int[(int) dis.readShort()];
			for (int i = 0; i < sourceIndices.length; i++) {
				sourceIndices[i] = dis.readInt();
			}
			timings = new int[(int) dis.readShort()];
			for (int i = 0; i < timings.length; i++) {
				timings[i] = dis.readInt();
			}
			delays = new int[(int) dis.readShort()];
			for (int i = 0; i < delays.length; i++) {
				delays[i] = dis.readInt();
			}
			names = new String[(int) dis.readShort()];
			for (int i = 0; i < names.length; i++) {
				names[i] = dis.readUTF();
			}
			targetIndices = new int[(int) dis.readShort()];
			for (int i = 0; i < targetIndices.length; i++) {
				targetIndices[i] = dis.readInt();
			}
			dis.close();
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		// 重置场景数组
		entries = new Vector();
		System.out
				.println("=============================================Name======================================");
		for (int i = 0; i < uniqueNames.length; i++) {
			System.out.print(uniqueNames[i] + ",");
		}
		System.out.println();
		System.out
				.println("=========================================================================================");

		// 填充场景中的模型和组
		for (int i = 0; i < uniqueNames.length; i++) {
			// Every name needs at least 3 characters, or substring throws. An "obj" name is one
			// model; a "gbj" name is a group, and each member at an even position of its table
			// gets a model.
			if (uniqueNames[i].substring(0, 3).equals("obj")) {
				registerObject(uniqueNames[i]);
			} else {
				if (uniqueNames[i].substring(0, 3).equals("gbj")) {
					int objNumber = parseGroupIndex(uniqueNames[i]);
					for (int j = 0; j < groupCounts[objNumber].length; j += 2) {
						registerObject("obj" + groupCounts[objNumber][j]);
					}
				}
			}
		}
		Vector ungrouped = new Vector();

		// flatSortedOffsets holds (position, value) pairs, and nameIndices[k] names pair k.
		for (int i = 0, k = 0; i < flatSortedOffsets.length; i += 2, k++) {
			int objectNumber = parseObjIndex(uniqueNames[nameIndices[k]]);
			// 当是组模型的时候的
			if (objectNumber == -1) {
				// 组编号
				int objNumber = parseGroupIndex(uniqueNames[nameIndices[k]]);
				int timing = flatSortedOffsets[i];
				// Even positions of a group table hold member object numbers; odd positions hold
				// the gap to the next member. {1, 200, 2, 300, 1} at position t gives obj1 at t,
				// obj2 at t+200, obj1 at t+500.
				for (int j = 0; j < groupCounts[objNumber].length; j += 2) {
					int[] ungroupedObject = new int[4];
					ungroupedObject[0] = timing;
					ungroupedObject[1] = flatSortedOffsets[i + 1];
					ungroupedObject[2] = groupCounts[objNumber][j];
					ungrouped.addElement(ungroupedObject);
					if (j < groupCounts[objNumber].length - 1)
						timing += groupCounts[objNumber][j + 1];
				}
			} else {
				int[] ungroupedObject = new int[4];
				ungroupedObject[0] = flatSortedOffsets[i];
				ungroupedObject[1] = flatSortedOffsets[i + 1];
				ungroupedObject[2] = objectNumber;// 第三个参数是模型的索引
				ungrouped.addElement(ungroupedObject);
			}
		}

		Vector entryArray = new Vector();
		Vector blockArray = new Vector();
		int t = 0;
		// blockOffsets holds 4 shorts per block: name index, spawn interval, then two values
		// copied into output records. blockTimings[i] holds that block's start/end windows. A
		// group block yields one entry per member, all sharing the block's interval and windows.
		for (int i = 0; i < blockTimings.length; i++, t += 4) {
			if (parseObjIndex(uniqueNames[blockOffsets[t]]) != -1) {// 是单条
				int[] entry = new int[4];
				entry[0] = parseObjIndex(uniqueNames[blockOffsets[t]]);
				entry[1] = blockOffsets[t + 1];// 每间隔多久时间加入一次
				entry[2] = blockOffsets[t + 2];
				entry[3] = blockOffsets[t + 3];
				entryArray.addElement(entry);
				blockArray.addElement(blockTimings[i]);
			} else if (uniqueNames[blockOffsets[t]].substring(0, 3).equals("gbj")) {
				int objNumber = parseGroupIndex(uniqueNames[blockOffsets[t]]);
				for (int j = 0; j < groupCounts[objNumber].length; j += 2) {
					int[] entry = new int[4];
					entry[0] = groupCounts[objNumber][j];
					entry[1] = blockOffsets[t + 1];
					entry[2] = blockOffsets[t + 2];
					entry[3] = blockOffsets[t + 3];
					entryArray.addElement(entry);
					blockArray.addElement(blockTimings[i]);
				}
			}
		}

		int[][] conditionalLoadTimings = new int[entryArray.size()][4];
		int[][] timingBlocks = new int[blockArray.size()][];
		for (int i = 0; i < entryArray.size(); i++) {
			conditionalLoadTimings[i] = (int[]) entryArray.elementAt(i);
		}
		for (int i = 0; i < blockArray.size(); i++) {
			timingBlocks[i] = (int[]) blockArray.elementAt(i);
		}

		int[] adjustedBoundaries = new int[conditionalLoadTimings.length];
		int nextToAdd = 0;

		// Walks the level in steps of 50, up to the first multiple of 50 at or past positionSteps.
		for (int i = 0; i < positionSteps + 50; i += 50) {
			for (int j = 0; j < conditionalLoadTimings.length; j++) {
				// Each boundary is advanced by its interval and taken back below if the step
				// hasn't strictly passed it. With interval 100, boundary 100 is kept only from
				// step 150.
				adjustedBoundaries[j] += conditionalLoadTimings[j][1];
				boolean addObject = false;

				if (i > adjustedBoundaries[j]) {
					// timing blocks are stored as start/end pairs
					for (int z = 0; z < timingBlocks[j].length; z += 2) {
						// A spawn happens only when the boundary lies strictly inside a window. A
						// boundary less than one interval past the window start is pulled back to
						// that start. Outside every window the boundary stays advanced, so nothing
						// spawns for it.
						if (timingBlocks[j][z] < adjustedBoundaries[j]
								&& adjustedBoundaries[j] < timingBlocks[j][z + 1]) {
							if (adjustedBoundaries[j] - timingBlocks[j][z] < conditionalLoadTimings[j][1])
								adjustedBoundaries[j] = timingBlocks[j][z];

							addObject = true;
							break;
						}
					}

					if (addObject) {
						// Record layout is {position, block value, object index, block value}.
						// Ungrouped records use {position, value, object index, 0}, so element 2
						// is the object index in both.
						int[] loadedObj = new int[4];
						loadedObj[0] = adjustedBoundaries[j];
						loadedObj[1] = conditionalLoadTimings[j][2];
						loadedObj[2] = conditionalLoadTimings[j][0];
						loadedObj[3] = conditionalLoadTimings[j][3];
						entries.addElement(loadedObj);
					}
				} else {
					adjustedBoundaries[j] -= conditionalLoadTimings[j][1];
				}
			}

			// Ungrouped records are moved once the step passes their position. The loop stops at
			// the first record not yet reached, so records must be in ascending position order.
			// j-- keeps the index on the element that shifted into place.
			for (int j = 0; j < ungrouped.size(); j++) {
				int[] rawData = (int[]) ungrouped.elementAt(j);
				if (i > rawData[0]) {
					entries.addElement(rawData);
					ungrouped.removeElementAt(j--);
				} else {
					break;
				}
			}
		}
		// With the group tables released, parseGroupIndex works only during load.
		groupCounts = null;
		System.gc();
	}

	private static int parseObjIndex(String name) {
		if (name.substring(0, 3).endsWith("obj")) {
			return Integer.parseInt(name.substring(3, name.length()));
		} else {
			return -1;
		}
	}

	/**
	 * Reads the group's table from "/" + name + ".g2d" on first use and reuses it for the rest of
	 * this load.
	 */
	private static int parseGroupIndex(String name) {
		System.out.println("   ttttt   " + name);
		if (name.substring(0, 3).endsWith("gbj")) {
			int objIndex = Integer
					.parseInt(name.substring(3, name.length()));
			if (groupCounts[objIndex] == null) {
				groupCounts[objIndex] = readGroupData(name);
			}
			return objIndex;
		} else {
			return -1;
		}
	}

	/**
	 * Layout: a short count, then that many shorts.
	 */
	private static int[] readGroupData(String name) {
		int[] groupSlots = null;

		try {
			System.out.println("    name   " + name);
			byte[] stream = ImageCache.loadBytes("/" + name + ".g2d");
			System.out.println("   tttbbb " + stream);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
					stream));
			groupSlots = new int[(int) dis.readShort()];

			for (int i = 0; i < groupSlots.length; i++) {
				groupSlots[i] = (int) dis.readShort();
			}
			return groupSlots;
		} catch (Exception exc) {
			return groupSlots;
		}
	}

	/**
	 * The number after "obj" indexes Grid.models, so it must be within that array.
	 */
	private static void registerObject(String name) {
		int objIndex = parseObjIndex(name);
		System.out.println("" + name);
		if (objIndex != -1)
			Grid.models[objIndex] = new Model(name);
	}
}
