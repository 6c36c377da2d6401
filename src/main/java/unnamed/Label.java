/*
 * Measures and draws one line of text: both constructors and setText re-measure bounds through
 * layoutChild, so the size always follows the text, and paint uses the same cell rule as the
 * measure.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// one line of text; with a cell width, each character sits in a cell of that width
public final class Label extends MenuItem {

	public Font font;

	public String text;

	public int cellWidth;

	public Label(Font font, String text) {
		this(font, text, 0);
	}

	public Label(Font font, String text, int cellWidth) {
		this.font = font;
		this.text = text;
		this.cellWidth = cellWidth;
		layoutChild();
	}

	public final void setText(String text) {
		this.text = text;
		layoutChild();
	}

	public void layoutChild() {
		// With cellWidth 6 and spacingX 1, "ABC" measures 3 × 7 = 21 px, whatever its glyphs.
		if (cellWidth > 0)
			bounds.width = (short) (text.length() * (cellWidth + font.spacingX));
		else
			bounds.width = font.stringWidth(text);
		bounds.height = font.height();
	}

	public void paint(Graphics g) {
		if (cellWidth > 0)
			font.drawText(g, text, bounds.x, bounds.y, bounds, cellWidth);
		else
			font.drawText(g, text, bounds.x, bounds.y, bounds);
	}
}
