package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// a box of text, word-wrapped to its width (a dialog, a page's text, a column of the rival screen)
public final class Menu extends Scene {

	// line height in px; 0: the height of each line's font
	public int itemHeight = 0;

	// 1: centre each line; 2: centre the text in the box when it is shorter than the box
	public int align = 0;

	// width hint in 8.8 (RivalSelectScreen sets 3.0 and 1.0); the cell the box sits in gives its width, so it is not read
	public int width = 256;

	// the text's offset in px, <= 0 (scrolled up by -scrollOffset)
	public int scrollOffset = 0;

	// the text block: x, y and width of the box, height of all its lines
	public Rect textBounds = new Rect(0, 0, 0, 0);

	private int scrollFixed = 0;

	private Vector blockFonts = new Vector();

	private Vector blockTexts = new Vector();

	private Vector lineFonts = new Vector();

	private Vector lineTexts = new Vector();

	public final void clear() {
		blockFonts.removeAllElements();
		blockTexts.removeAllElements();
		lineFonts.removeAllElements();
		lineTexts.removeAllElements();
		scrollFixed = 0;
		scrollOffset = 0;
		textBounds.height = 0;
	}

	// add text in a font; '\n' breaks a line, and the next append starts a new line
	public final void append(Font font, String text) {
		blockFonts.addElement(font);
		blockTexts.addElement(text);
	}

	public final void setText(Font font, String text) {
		clear();
		append(font, text);
	}

	// wrap the text to the box's width
	public final void layout() {
		lineFonts.removeAllElements();
		lineTexts.removeAllElements();
		int height = 0;
		for (int b = 0; b < blockTexts.size(); b++) {
			Font font = (Font) blockFonts.elementAt(b);
			String text = (String) blockTexts.elementAt(b);
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0)
					end = text.length();
				height += wrap(font, text.substring(start, end));
				start = end + 1;
			}
		}
		textBounds.x = bounds.x;
		textBounds.y = bounds.y;
		textBounds.width = bounds.width;
		textBounds.height = (short) height;
		scroll(0);
	}

	private int wrap(Font font, String s) {
		int lines = 0;
		while (bounds.width > 0 && s.length() > 1 && font.stringWidth(s) > bounds.width) {
			int cut = s.lastIndexOf(' ');
			while (cut > 0 && font.stringWidth(s.substring(0, cut)) > bounds.width)
				cut = s.lastIndexOf(' ', cut - 1);
			if (cut > 0) {
				addLine(font, s.substring(0, cut));
				s = s.substring(cut + 1);
			} else {
				// one word wider than the box: break it
				cut = s.length() - 1;
				while (cut > 1 && font.stringWidth(s.substring(0, cut)) > bounds.width)
					cut--;
				addLine(font, s.substring(0, cut));
				s = s.substring(cut);
			}
			lines++;
		}
		addLine(font, s);
		return (lines + 1) * lineHeight(font);
	}

	private void addLine(Font font, String s) {
		lineFonts.addElement(font);
		lineTexts.addElement(s);
	}

	private int lineHeight(Font font) {
		return itemHeight > 0 ? itemHeight : font.lineHeight();
	}

	// move the text down by delta (16.16 px; negative: up), within the text's height
	public final void scroll(int delta) {
		int lowest = Fixed.min(bounds.height - textBounds.height, 0) << 16;
		scrollFixed = Fixed.clamp(scrollFixed + delta, lowest, 0);
		scrollOffset = scrollFixed < 0 ? -(-scrollFixed >> 16) : scrollFixed >> 16;
	}

	public void reset() {
		scrollFixed = 0;
		scrollOffset = 0;
		layout();
	}

	public void onLeave() {
	}

	public void update() {
		layout();
	}

	public void paint(Graphics g) {
		int y = bounds.y + scrollOffset;
		if ((align & 2) != 0 && textBounds.height < bounds.height)
			y += (bounds.height - textBounds.height) / 2;
		for (int i = 0; i < lineTexts.size(); i++) {
			Font font = (Font) lineFonts.elementAt(i);
			String s = (String) lineTexts.elementAt(i);
			int h = lineHeight(font);
			if (y + h > bounds.y && y < bounds.y + bounds.height && s.length() > 0) {
				int x = bounds.x;
				if ((align & 1) != 0)
					x += (bounds.width - font.stringWidth(s)) / 2;
				font.drawText(g, s, x, y, bounds);
			}
			y += h;
		}
	}

	public void tick() {
	}
}
