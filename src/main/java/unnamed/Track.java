package unnamed;

/**
 * Track geometry: a closed loop of straight segments through the nodes of the track .cfg key
 * "nodes" (x,z pairs in whole units, y 0). Positions along the lap are 20-bit fixed point.
 */
public final class Track {
    public static int[] markedModels;
    public static int[] modelSlots;
    public static int fogColor;
    public long length;
    public long spanLength;
    /** Distance along the lap of each node; the last entry closes the loop at length. */
    public long[] nodePositions;
    public FixedVec3 targetPoint = new FixedVec3();
    private long[] nodeX;
    private long[] nodeZ;
    private long[] segmentUnits;
    private FixedVec3 point = new FixedVec3();
    private FixedVec3 direction = new FixedVec3();

    public Track(Config meta) {
        int[] nodes = meta.getIntArray("nodes");
        int n = nodes.length / 2;
        nodeX = new long[n + 1];
        nodeZ = new long[n + 1];
        segmentUnits = new long[n];
        nodePositions = new long[n + 1];
        for (int k = 0; k <= n; k++) {
            // k % n makes node n a copy of node 0, closing the loop.
            nodeX[k] = nodes[k % n * 2];
            nodeZ[k] = nodes[k % n * 2 + 1];
        }
        for (int k = 0; k < n; k++) {
            long dx = nodeX[k + 1] - nodeX[k];
            long dz = nodeZ[k + 1] - nodeZ[k];
            segmentUnits[k] = MathUtil.sqrt(dx * dx + dz * dz);
            // Segment lengths are whole units, shifted into fixed point; e.g. 3,4 apart gives 5 <<
            // 20.
            nodePositions[k + 1] = nodePositions[k] + (segmentUnits[k] << 20);
        }
        length = nodePositions[n];
        // Cast before shifting so large spans do not overflow int.
        spanLength = (long) meta.getInt("span") << 20;
        fogColor = meta.getInt("fogColor");
        markedModels = meta.getIntArray("marked");
        modelSlots = meta.getIntArray("slots");
    }

    /**
     * True when b lies behind a, less than half a lap back.
     */
    public final boolean isBefore(long a, long b) {
        // The double modulo keeps d non-negative; length 100, a 10, b 90 gives 20: b lies 20 back
        // across the line.
        long d = ((a - b) % length + length) % length;
        return d != 0L && d < length / 2L;
    }

    /**
     * Segment k with nodePositions[k] <= pos < nodePositions[k + 1], searched from hint on.
     */
    public final int indexOf(long pos, int hint) {
        // Wrapped into [0, length) first, so positions past the line or negative still find a
        // segment.
        pos = (pos % length + length) % length;
        int n = segmentUnits.length;
        for (int i = 0; i < n; i++) {
            // Starting at hint makes the usual case (the same or next segment) a first-try hit.
            int k = ((hint + i) % n + n) % n;
            if (nodePositions[k] <= pos && pos < nodePositions[k + 1]) {
                return k;
            }
        }
        return 0;
    }

    /**
     * The centre-line point at pos, taken inside segment k. Shared vector: copy it.
     */
    public final FixedVec3 segmentPoint(long pos, int k) {
        // t is fixed point and the node delta whole units; (0,0) to (3,4) at t 2.5 gives x 1.5, z
        // 2.
        long t = (pos % length + length) % length - nodePositions[k];
        // A zero-length segment divides by 1 instead of 0.
        long units = segmentUnits[k] == 0L ? 1L : segmentUnits[k];
        point.set((nodeX[k] << 20) + (nodeX[k + 1] - nodeX[k]) * t / units, 0L,
                (nodeZ[k] << 20) + (nodeZ[k + 1] - nodeZ[k]) * t / units);
        return point;
    }

    public final FixedVec3 nodePoint(int k) {
        point.set(nodeX[k] << 20, 0L, nodeZ[k] << 20);
        return point;
    }

    public final FixedVec3 pointOn(long pos, int hint) {
        return segmentPoint(pos, indexOf(pos, hint));
    }

    /**
     * Unit direction from the point at pos to the point lookAhead further on; the point at pos is
     * left in targetPoint.
     */
    public final FixedVec3 directionAt(long pos, long lookAhead) {
        // Copied before the next pointOn overwrites the shared point.
        direction.copyFrom(pointOn(pos + lookAhead, 0));
        targetPoint.copyFrom(pointOn(pos, 0));
        direction.subtract(targetPoint);
        direction.normalize();
        return direction;
    }
}
