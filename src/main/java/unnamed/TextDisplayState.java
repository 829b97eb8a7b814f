package unnamed;

import javax.microedition.lcdui.Font;

public final class TextDisplayState
{
	public boolean visible;
	public boolean finished;
	public int selectedIndex;
	public String text = "";
	public int lineCount;
	public int scrollOffset;
	/**
	 * lines has a fixed room for 100 entries.
	 */
	public String[] lines = new String[100];
	public Font font;
	public boolean dirty = false;

	public TextDisplayState()
	{
		// Font constants 0, 0, 8 are face system, style plain and size small.
		this.font = Font.getFont(0, 0, 8);
	}
}
