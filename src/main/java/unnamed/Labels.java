package unnamed;

/** Race rules handed to Grid: the lap count that hides the track's "es" model, and the speed-line switch. */
public final class Labels {
   /**
    * Static, so it applies to every Labels instance at once.
    */
   public static boolean noSpeedLines;
   public int threshold;

   public Labels(int threshold) {
      this.threshold = threshold;
   }
}
