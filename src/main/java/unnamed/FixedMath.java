package unnamed;

import java.util.Random;

/**
 * Trigonometry in 20-bit fixed point (1048576 = 1.0, angles in radians) and random numbers.
 */
public final class FixedMath {
    private static Random random = new Random();

    public static long sin(long rad) {
        // Computed in double and truncated toward zero.
        return (long) (Math.sin(rad / 1048576.0) * 1048576.0);
    }

    public static long cos(long rad) {
        return (long) (Math.cos(rad / 1048576.0) * 1048576.0);
    }

    public static long tan(long rad) {
        return (long) (Math.tan(rad / 1048576.0) * 1048576.0);
    }

    /**
     * Angle of (x, y) in -pi..pi; atan on 0..1 is approximated as t * (pi/4 + 0.273 * (1 - t)).
     */
    public static long atan2(long y, long x) {
        double ax = Math.abs((double) x);
        double ay = Math.abs((double) y);
        if (ax == 0.0 && ay == 0.0) {
            // (0, 0) has no angle; 0 is returned.
            return 0L;
        }
        // Smaller over larger keeps t in 0..1. The steps below mirror the result about pi/4, then
        // pi/2, then apply y's sign.
        double t = ax > ay ? ay / ax : ax / ay;
        double a = t * (0.7853982 + 0.273 * (1.0 - t));
        if (ay > ax) {
            a = 1.5707963 - a;
        }
        if (x < 0L) {
            a = 3.1415927 - a;
        }
        return (long) ((y < 0L ? -a : a) * 1048576.0);
    }

    /**
     * A random int in 0..n-1.
     */
    public static int randomInt(int n) {
        // n must be positive, as for Random.nextInt.
        return random.nextInt(n);
    }
}
