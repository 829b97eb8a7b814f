package unnamed;

/** Loads the saved game data off the paint thread while state 29 shows its wait text. */
public final class InitRunnable implements Runnable {
   public InitRunnable(MainCanvas canvas) {
   }

   /**
    * Runs on its own thread so the paint thread keeps drawing meanwhile.
    */
   public final void run() {
      MainCanvas.initGameData();
   }
}
