package unnamed;

/**
 * Holds the level bytes, metadata, labels and widths exactly as passed in. tileMap is not set
 * here.
 */
public final class LevelLoader
{
    private static String[][] menuItems;
    public byte[] data;
    public Config meta;
    public String[] labels;
    public int[] widths;
    public int[][] tileMap;
    
    public LevelLoader(final byte[] data, final Config meta, final String[] labels, final int[] widths) {
        super();
        this.data = data;
        this.meta = meta;
        this.labels = labels;
        this.widths = widths;
    }
    
    static {
        // Pause-menu entries. The Sound entry lists its two values after the label.
        LevelLoader.menuItems = new String[][] { { "Resume Race" }, { "Restart Race" }, { "Sound", "OFF", "ON" }, { "Abort Race" }, { "Exit To Main menu" }, { "Exit Game" } };
    }
}
