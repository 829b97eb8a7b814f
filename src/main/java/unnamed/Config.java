package unnamed;

import java.util.Hashtable;

/**
 * key=value settings, one per line; arrays are comma-separated, numbers decimal or 0x hex.
 */
public final class Config {
	private Hashtable values = new Hashtable();

	public Config(String resourcePath) {
		this(ImageCache.loadBytes(resourcePath));
	}

	public Config(byte[] data) {
		// Decoded with the platform's default encoding.
		String text = new String(data);
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			int eq = line.indexOf('=');
			// Lines with no '=' or an empty key are skipped, and a repeated key keeps its last
			// value. trim also drops a trailing '\r'.
			if (eq > 0) {
				values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
			start = end + 1;
		}
	}

	/** 0 when the key is missing or not a number. */
	public int getInt(String key) {
		return NumberParser.parseInt((String) values.get(key), 0);
	}

	/** null when the key is missing. */
	public int[] getIntArray(String key) {
		String value = (String) values.get(key);
		if (value == null) {
			return null;
		}
		// Commas plus one, so an empty value still gives one element.
		int count = 1;
		for (int i = value.indexOf(','); i >= 0; i = value.indexOf(',', i + 1)) {
			++count;
		}
		int[] result = new int[count];
		int start = 0;
		for (int i = 0; i < count; ++i) {
			int end = value.indexOf(',', start);
			if (end < 0) {
				end = value.length();
			}
			result[i] = NumberParser.parseInt(value.substring(start, end).trim(), 0);
			start = end + 1;
		}
		return result;
	}

	public String getString(String key) {
		return (String) values.get(key);
	}
}
