package fenlerix;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the phonetic text of an entry and measures it, with the font of the Graphics it last drew
 * on (the default font before the first draw). The latest one built is the shared one.
 */
public class GlyphRenderer {
	public static GlyphRenderer glyphs = null;

	private Font font;

	public GlyphRenderer() {
		font = Font.getDefaultFont();
		glyphs = this;
	}

	/**
	 * Draws len chars from off with their top left at x, y and returns the width drawn.
	 */
	public int drawChars(Graphics g, char[] text, int off, int len, int x, int y) {
		font = g.getFont();
		g.drawChars(text, off, len, x, y, Graphics.TOP | Graphics.LEFT);
		return font.charsWidth(text, off, len);
	}

	public int charWidth(char c) {
		return font.charWidth(c);
	}

	public int charsWidth(char[] text, int off, int len) {
		return font.charsWidth(text, off, len);
	}
}
