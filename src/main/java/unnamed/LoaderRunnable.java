package unnamed;

/** Runs the canvas's first setup off the paint thread while phase 0 shows its wait text. */
public final class LoaderRunnable implements Runnable {
   private MainCanvas canvas;

   public LoaderRunnable(MainCanvas canvas) {
      this.canvas = canvas;
   }

   public final void run() {
      // Runs on this thread so painting continues during the setup.
      this.canvas.restart();
   }
}
