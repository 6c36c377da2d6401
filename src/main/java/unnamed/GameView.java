package unnamed;

import javax.microedition.lcdui.Graphics;

// a page of text (help, about) with a scroll bar at its right edge; GameMidlet.updateView scrolls it,
// the right soft key goes back
public final class GameView extends Scene {

	public Menu page = new Menu();

	public ProgressBar scroller = new ProgressBar(0);

	public void reset() {
		page.reset();
		update();
	}

	public void onLeave() {
	}

	public void update() {
		int barWidth = Display.scale(4);
		page.bounds.x = (short) (bounds.x + barWidth);
		page.bounds.y = bounds.y;
		page.bounds.width = (short) (bounds.width - barWidth * 2);
		page.bounds.height = bounds.height;
		page.layout();
		scroller.bounds.x = (short) (bounds.x + bounds.width - barWidth);
		scroller.bounds.y = bounds.y;
		scroller.bounds.width = (short) barWidth;
		scroller.bounds.height = bounds.height;
		scroller.maxValue = page.textBounds.height;
		scroller.fillRange = bounds.height;
		scroller.setProgress(-page.scrollOffset);
	}

	public void paint(Graphics g) {
		page.paint(g);
		scroller.paint(g);
	}

	public void tick() {
		if (Display.isKeyPressed(65536) && (GameScreen.menuMode & 1) != 0)
			GameScreen.instance.goBack(true);
	}
}
