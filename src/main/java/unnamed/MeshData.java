package unnamed;

import java.util.Vector;

/**
 * Holder for mesh and animation tables filled by the loader; images starts empty.
 */
public final class MeshData {
    public short[] frameIndices;
    public short[] frames;
    public short[] parts;
    public short[] modules;
    public int[] arcs;
    public int[] lines;
    public int[] rects;
    public int[] roundRects;
    public short[] setStarts;
    short[] partRanges;
    boolean perModule;
    Vector images = new Vector();

    protected MeshData(boolean perModule) {
        this.perModule = perModule;
    }
}
