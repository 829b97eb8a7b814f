package unnamed;

import java.util.Vector;

/**
 * Holder for mesh and animation tables filled by the loader; entries starts empty.
 */
public final class MeshData {
    public short[] frameIndices;
    public short[] frameTimes;
    public short[] frameFlags;
    public short[] frameIds;
    public int[] colors;
    public int[] offsets;
    public int[] sizes;
    public int[] coords;
    public short[] tiles;
    short[] palette;
    boolean enabled;
    Vector entries = new Vector();

    protected MeshData(boolean enabled) {
        this.enabled = enabled;
    }
}
