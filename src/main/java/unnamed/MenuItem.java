package unnamed;

import javax.microedition.lcdui.Graphics;

// the base of every widget and scene: a rectangle that can measure and paint itself
public class MenuItem {

	public Rect bounds = new Rect(0, 0, 0, 0);

	// measure the preferred size into bounds.width/height
	public void layoutChild() {
	}

	public void paint(Graphics g) {
	}

	// free what the item loaded
	public void unload() {
	}
}
