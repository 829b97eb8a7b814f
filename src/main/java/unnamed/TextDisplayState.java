/*
 * Holds the fields of a text display, with room for 100 lines and a small plain system font.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextDisplayState
{
	public boolean visible;
	public boolean finished;
	public int scrollY;
	public String text = "";
	public int lineCount;
	public int blinkTimer;
	public String[] lines = new String[100];
	public Font font;
	public boolean scrolledOut = false;

	public TextDisplayState()
	{
		this.font = Font.getFont(0, 0, 8);
	}
}
