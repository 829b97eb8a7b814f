package unnamed;

/**
 * Sound resources for SoundPlayer: file names and their MIME types; index 0 is the menu confirm sound.
 */
public final class StringTable {
	/**
	 * Parallel to soundTypes: soundTypes[i] is the MIME type of soundFiles[i].
	 */
	public static String[] soundFiles = {"confirm.mid"};
	public static String[] soundTypes = {"audio/midi"};
}
