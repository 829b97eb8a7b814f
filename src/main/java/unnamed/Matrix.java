/*
 * Holds a 3×4 affine transform in 20-bit fixed point, where 1048576 (1 << 20) is 1.0, with rows
 * m0*, m1*, m2* and the translation in the fourth column. Matrices are composed with multiply,
 * reset with setIdentity or copyFrom, and then applied to FixedVec3 points in place or from one
 * array into another.
 */
package unnamed;

public final class Matrix {
   /**
    * The diagonal starts at 1048576, so a new matrix is already the identity that setIdentity
    * restores.
    */
   public long m00 = 1048576L;
   public long m01;
   public long m02;
   public long m03;
   public long m10;
   public long m11 = 1048576L;
   public long m12;
   public long m13;
   public long m20;
   public long m21;
   public long m22 = 1048576L;
   public long m23;

   public final void copyFrom(Matrix other) {
      this.m00 = other.m00;
      this.m01 = other.m01;
      this.m02 = other.m02;
      this.m03 = other.m03;
      this.m10 = other.m10;
      this.m11 = other.m11;
      this.m12 = other.m12;
      this.m13 = other.m13;
      this.m20 = other.m20;
      this.m21 = other.m21;
      this.m22 = other.m22;
      this.m23 = other.m23;
   }

   /**
    * Replaces this with other × this, so this transform applies first and other after it. Each 3×3
    * sum is shifted right by 20 to stay in fixed point, and other's translation is added
    * unshifted; e.g. with both identity, n00 = (1048576 × 1048576) >> 20 = 1048576.
    */
   public final void multiply(Matrix other) {
      long n00 = (other.m00 * this.m00 + other.m01 * this.m10 + other.m02 * this.m20) >> 20;
      long n01 = (other.m00 * this.m01 + other.m01 * this.m11 + other.m02 * this.m21) >> 20;
      long n02 = (other.m00 * this.m02 + other.m01 * this.m12 + other.m02 * this.m22) >> 20;
      long n03 = (other.m00 * this.m03 + other.m01 * this.m13 + other.m02 * this.m23 >> 20) + other.m03;
      long n10 = (other.m10 * this.m00 + other.m11 * this.m10 + other.m12 * this.m20) >> 20;
      long n11 = (other.m10 * this.m01 + other.m11 * this.m11 + other.m12 * this.m21) >> 20;
      long n12 = (other.m10 * this.m02 + other.m11 * this.m12 + other.m12 * this.m22) >> 20;
      long n13 = (other.m10 * this.m03 + other.m11 * this.m13 + other.m12 * this.m23 >> 20) + other.m13;
      long n20 = (other.m20 * this.m00 + other.m21 * this.m10 + other.m22 * this.m20) >> 20;
      long n21 = (other.m20 * this.m01 + other.m21 * this.m11 + other.m22 * this.m21) >> 20;
      long n22 = (other.m20 * this.m02 + other.m21 * this.m12 + other.m22 * this.m22) >> 20;
      long n23 = (other.m20 * this.m03 + other.m21 * this.m13 + other.m22 * this.m23 >> 20) + other.m23;
      // All twelve results are computed before any field is written because each one reads the old
      // values of this.
      this.m00 = n00;
      this.m01 = n01;
      this.m02 = n02;
      this.m03 = n03;
      this.m10 = n10;
      this.m11 = n11;
      this.m12 = n12;
      this.m13 = n13;
      this.m20 = n20;
      this.m21 = n21;
      this.m22 = n22;
      this.m23 = n23;
   }

   public final void setIdentity() {
      this.m00 = 1048576L;
      this.m01 = 0L;
      this.m02 = 0L;
      this.m03 = 0L;
      this.m10 = 0L;
      this.m11 = 1048576L;
      this.m12 = 0L;
      this.m13 = 0L;
      this.m20 = 0L;
      this.m21 = 0L;
      this.m22 = 1048576L;
      this.m23 = 0L;
   }

   /**
    * Transforms the first count points of src into dst, last index first. Only m00, m02, m20, m22
    * and the translation are read, so y is shifted by m13 but never rotated. Each point's
    * components are read before its target is written, so src and dst may hold the same objects.
    */
   public final void transformPoints(FixedVec3[] src, FixedVec3[] dst, int count) {
      for(int i = count - 1; i >= 0; --i) {
         long x = src[i].x;
         long y = src[i].y;
         long z = src[i].z;
         dst[i].x = (x * this.m00 + z * this.m02 >> 20) + this.m03;
         dst[i].y = y + this.m13;
         dst[i].z = (x * this.m20 + z * this.m22 >> 20) + this.m23;
      }

   }

   public final void transformPoint(FixedVec3 v) {
      long x = v.x;
      long y = v.y;
      long z = v.z;
      v.x = (x * this.m00 + z * this.m02 >> 20) + this.m03;
      v.y = y + this.m13;
      v.z = (x * this.m20 + z * this.m22 >> 20) + this.m23;
   }

   public final String toString() {
      return "[" + this.m00 + "," + this.m01 + "," + this.m02 + "," + this.m03 + ";" + this.m10 + "," + this.m11 + "," + this.m12 + "," + this.m13 + ";" + this.m20 + "," + this.m21 + "," + this.m22 + "," + this.m23 + "]";
   }
}
