package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// a page of buttons, one under the other: up/down move the selection, FIRE or the left soft key selects,
// the right soft key goes back when BACK is shown. Buttons whose `hidden` is set are not shown.
public final class ItemPage extends Scene {

	public Vector items = new Vector();

	public int selectedIndex = -1;

	// 1: buttons centred across the page; else at its left edge
	public int baseMode = 1;

	public final void add(WrapperWidget item) {
		item.owner = this;
		items.addElement(item);
	}

	// stack the shown buttons in the middle of the page (screen coordinates)
	public final void layout() {
		int gap = Display.scale(4);
		int total = 0;
		for (int i = 0; i < items.size(); i++) {
			WrapperWidget item = (WrapperWidget) items.elementAt(i);
			if (!item.hidden) {
				item.layoutChild();
				total += item.bounds.height + gap;
			}
		}
		int y = bounds.y + (bounds.height - total + gap) / 2;
		for (int i = 0; i < items.size(); i++) {
			WrapperWidget item = (WrapperWidget) items.elementAt(i);
			if (!item.hidden) {
				item.bounds.x = (short) (bounds.x + (baseMode == 1 ? (bounds.width - item.bounds.width) / 2 : 0));
				item.bounds.y = (short) y;
				y += item.bounds.height + gap;
			}
		}
	}

	private boolean canSelect(int i) {
		WrapperWidget item = (WrapperWidget) items.elementAt(i);
		return item.selectable && !item.hidden;
	}

	public void reset() {
		layout();
		selectedIndex = -1;
		for (int i = items.size() - 1; i >= 0; i--)
			if (canSelect(i))
				selectedIndex = i;
	}

	public void onLeave() {
	}

	public void update() {
		layout();
	}

	public void paint(Graphics g) {
		for (int i = 0; i < items.size(); i++) {
			WrapperWidget item = (WrapperWidget) items.elementAt(i);
			if (!item.hidden)
				item.paint(g);
		}
	}

	public void tick() {
		if (Display.isKeyPressed(1)) {
			for (int i = selectedIndex - 1; i >= 0; i--)
				if (canSelect(i)) {
					selectedIndex = i;
					break;
				}
		} else if (Display.isKeyPressed(8)) {
			for (int i = selectedIndex + 1; i < items.size(); i++)
				if (canSelect(i)) {
					selectedIndex = i;
					break;
				}
		}
		if (Display.isKeyPressed(32784) && selectedIndex >= 0)
			((WrapperWidget) items.elementAt(selectedIndex)).select();
		else if (Display.isKeyPressed(65536) && (GameScreen.menuMode & 1) != 0)
			GameScreen.instance.goBack(true);
	}
}
