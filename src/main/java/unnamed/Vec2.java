package unnamed;

/**
 * Two-component (x, z) vector in 20-bit fixed point.
 */
public final class Vec2 {
    public long x;
    public long z;

    public final void set(long x, long z) {
        this.x = x;
        this.z = z;
    }

    public final void normalize() {
        long len = MathUtil.sqrt(x * x + z * z);
        if (len != 0L) {
            // len shares the components' scale, so the result is 1 << 20 long; e.g. 3,4 becomes
            // 0.6, 0.8.
            x = (x << 20) / len;
            z = (z << 20) / len;
        }
    }

    /**
     * Scales both components by the fixed-point factor k.
     */
    public final void scale(long k) {
        // Both components use the same factor; e.g. k 0.5 (1 << 19) halves them.
        x = x * k >> 20;
        z = z * k >> 20;
    }
}
