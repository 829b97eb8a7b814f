/*
 * Holds a mutable 3D vector whose components are 20-bit fixed point, so 1.0 is stored as 1<<20 =
 * 1048576, and changes it in place through add, subtract, scale and normalize. Products go either
 * through MathUtil.mul or through raw long products shifted right by 20. Two static vectors are
 * shared by every instance: distanceTo writes its difference into scratch, and cross returns
 * scratchResult itself, so a cross result is overwritten by the next cross call on any vector and
 * must be copied if kept.
 */
package unnamed;

/**
 * Three-component vector in 20-bit fixed point.
 */
public final class FixedVec3 {
    public long x;
    public long y;
    public long z;
    private static FixedVec3 scratch;
    private static FixedVec3 scratchResult;

    static {
        scratch = new FixedVec3();
        scratchResult = new FixedVec3();
    }

    public FixedVec3() {
    }

    public FixedVec3(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public FixedVec3(FixedVec3 other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    public final void copyFrom(FixedVec3 other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    public final void set(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void normalize() {
        // The length is taken before any component changes, so all three components are divided by
        // the same value. A zero vector is left untouched instead of being divided by zero.
        long len = this.length();
        if (len != 0L) {
            long maxComponent = Math.abs(x) > Math.abs(z) ? Math.abs(x) : Math.abs(z);
            maxComponent = maxComponent > Math.abs(y) ? maxComponent : Math.abs(y);
            // 8796093022208 is 2^43, and a component above it would pass 2^63 when shifted left by
            // 20. This branch divides by len>>20 instead, which gives up low bits but avoids the
            // shift.
            if (maxComponent > 8796093022208L) {
                long origX = this.x;
                long origZ = this.z;
                long origY = this.y;
                this.x = origX / (len >> 20);
                this.z = origZ / (len >> 20);
                this.y = origY / (len >> 20);
            } else {
                // Example: for (3<<20, 0, 4<<20) with len = 5<<20, x becomes (3<<40)/(5<<20) =
                // 629145, about 0.6, and z becomes 838860, about 0.8.
                long origX = this.x << 20;
                long origZ = this.z << 20;
                long origY = this.y << 20;
                this.x = origX / len;
                this.z = origZ / len;
                this.y = origY / len;
            }
        }

    }

    private long length() {
        long sumMag = Math.abs(x) + Math.abs(y) + Math.abs(z);
        if (sumMag > -2147483648L) {
            // Components are divided by divisor before squaring, and the root is multiplied back
            // afterwards. For sumMag = 5,000,000,000, sumMag>>31 is 2, so divisor is 3; any sum
            // below 2^31 gives divisor 1.
            long divisor = (sumMag >> 31) + 1L;
            long scaledX = this.x / divisor;
            long scaledZ = this.z / divisor;
            long scaledY = this.y / divisor;
            return MathUtil.sqrt(scaledX * scaledX + scaledZ * scaledZ + scaledY * scaledY) * divisor;
        } else {
            long squared = this.x * this.x + this.z * this.z + this.y * this.y;
            return MathUtil.sqrt(squared);
        }
    }

    public final long distanceTo(FixedVec3 other) {
        long dx = other.x - this.x;
        long dy = other.y - this.y;
        long dz = other.z - this.z;
        scratch.set(dx, dy, dz);
        return scratch.length();
    }

    public final void scale(long factor) {
        long sumMag = Math.abs(x) + Math.abs(y) + Math.abs(z) + Math.abs(factor);
        if (sumMag > -2147483648L) {
            this.x = MathUtil.mul(this.x, factor);
            this.y = MathUtil.mul(this.y, factor);
            this.z = MathUtil.mul(this.z, factor);
        } else {
            // A raw product of two 20-bit values has 40 fraction bits, and shifting right by 20
            // brings it back to 20. For example, x = 2<<20 and factor = 1<<19 (0.5) give
            // (2<<39)>>20 = 1<<20.
            this.x *= factor;
            this.y *= factor;
            this.z *= factor;
            this.x >>= 20;
            this.y >>= 20;
            this.z >>= 20;
        }

    }

    public final long dot(FixedVec3 other) {
        long sumMag = Math.abs(x) + Math.abs(y) + Math.abs(z) + Math.abs(other.x) + Math.abs(other.y) + Math.abs(other.z);
        long result;
        if (sumMag > -2147483648L) {
            result = MathUtil.mul(this.x, other.x) + MathUtil.mul(this.y, other.y) + MathUtil.mul(this.z, other.z);
            return result;
        } else {
            result = (this.x * other.x + this.y * other.y + this.z * other.z) >> 20;
            return result;
        }
    }

    public final void add(FixedVec3 other) {
        this.x += other.x;
        this.y += other.y;
        this.z += other.z;
    }

    public final void subtract(FixedVec3 other) {
        this.x -= other.x;
        this.y -= other.y;
        this.z -= other.z;
    }

    public final FixedVec3 cross(FixedVec3 other) {
        long result;
        long sumMag = Math.abs(x) + Math.abs(y) + Math.abs(z) + Math.abs(other.x) + Math.abs(other.y) + Math.abs(other.z);
        if (sumMag > -2147483648L) {
            result = MathUtil.mul(this.y, other.z) - MathUtil.mul(this.z, other.y);
            long resultY = MathUtil.mul(this.z, other.x) - MathUtil.mul(this.x, other.z);
            long resultZ = MathUtil.mul(this.x, other.y) - MathUtil.mul(this.y, other.x);
            scratchResult.set(result, resultY, resultZ);
            return scratchResult;
        } else {
            // Shift binds looser than minus, so the whole difference of raw products is shifted
            // right by 20 back to fixed point.
            result = this.y * other.z - this.z * other.y >> 20;
            long resultY = this.z * other.x - this.x * other.z >> 20;
            long resultZ = this.x * other.y - this.y * other.x >> 20;
            scratchResult.set(result, resultY, resultZ);
            return scratchResult;
        }
    }
}
