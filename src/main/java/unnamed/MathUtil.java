package unnamed;

/**
 * Integer square root and 20-bit fixed-point multiply.
 */
public final class MathUtil {
    /**
     * The double guess is corrected both ways, so the floor is exact even where doubles lose
     * precision.
     */
    public static long sqrt(long n) {
        long r = (long) Math.sqrt((double) n);
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return r;
    }

    /**
     * a * b >> 20, split so the product does not overflow.
     */
    public static long mul(long a, long b) {
        // a = hi * 2^20 + lo; e.g. a 1.5 (0x180000), b 2 << 20: 1 * b + (0x80000 * b >> 20) = 3 <<
        // 20.
        return (a >> 20) * b + ((a & 0xFFFFF) * b >> 20);
    }
}
