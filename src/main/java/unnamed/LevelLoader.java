package unnamed;

/**
 * Holds the level bytes, track config, car config paths and race parameters exactly as passed
 * in. tileMap is not set here.
 */
public final class LevelLoader
{
    private static String[][] menuItems;
    public byte[] data;
    public Config trackConfig;
    public String[] carFiles;
    public int[] raceParams;
    public int[][] tileMap;
    
    public LevelLoader(final byte[] data, final Config trackConfig, final String[] carFiles, final int[] raceParams) {
        super();
        this.data = data;
        this.trackConfig = trackConfig;
        this.carFiles = carFiles;
        this.raceParams = raceParams;
    }
    
    static {
        // Pause-menu entries. The Sound entry lists its two values after the label.
        LevelLoader.menuItems = new String[][] { { "Resume Race" }, { "Restart Race" }, { "Sound", "OFF", "ON" }, { "Abort Race" }, { "Exit To Main menu" }, { "Exit Game" } };
    }
}
