package unnamed;

import javax.microedition.lcdui.Graphics;

// a grid: rows one under the other, each row split into cells. A row height or cell width is -1: its
// content's size, 0: nothing, n > 0: n shares of the room left. The children's bounds are relative to the list.
public class MenuList extends Scene {

	// the listener of a list that is not a scene of its own
	public Listener owner;

	private int[] rowSizes;

	private int[] rowPads;

	private MenuItem[][] cells;

	private int[][] cellSizes;

	private int[][] cellAligns;

	public MenuList(int rows) {
		rowSizes = new int[rows];
		rowPads = new int[rows];
		cells = new MenuItem[rows][0];
		cellSizes = new int[rows][0];
		cellAligns = new int[rows][0];
		bounds.width = (short) Display.screenWidth;
		bounds.height = (short) Display.screenHeight;
	}

	// a row of `columns` cells, `size` high, then `pad` px
	public final void setRow(int row, int columns, int size, int pad) {
		cells[row] = new MenuItem[columns];
		cellSizes[row] = new int[columns];
		cellAligns[row] = new int[columns];
		setRowSize(row, size, pad);
	}

	public final void setRowSize(int row, int size, int pad) {
		rowSizes[row] = size;
		rowPads[row] = pad;
	}

	// align: 1 centre across, 2 centre down (as Graphics.HCENTER, VCENTER); 0 in a share cell: fill the cell
	public final void place(int row, int col, MenuItem item, int size, int align) {
		cells[row][col] = item;
		cellSizes[row][col] = size;
		cellAligns[row][col] = align;
	}

	// lay the cells out in bounds; scenes in cells lay themselves out again
	public void update() {
		int[] heights = new int[cells.length];
		int fixed = 0;
		int shares = 0;
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				MenuItem item = cells[r][c];
				if (item != null && !(item instanceof Scene))
					item.layoutChild();
				if (item != null && rowSizes[r] < 0)
					heights[r] = Fixed.max(heights[r], item.bounds.height);
			}
			if (rowSizes[r] > 0)
				shares += rowSizes[r];
			else
				fixed += heights[r];
			fixed += rowPads[r];
		}
		int room = Fixed.max(bounds.height - fixed, 0);
		int y = 0;
		for (int r = 0; r < cells.length; r++) {
			int h = rowSizes[r] > 0 ? room * rowSizes[r] / shares : heights[r];
			layoutRow(r, y, h);
			y += h + rowPads[r];
		}
	}

	private void layoutRow(int r, int y, int h) {
		MenuItem[] row = cells[r];
		int fixed = 0;
		int shares = 0;
		for (int c = 0; c < row.length; c++) {
			if (cellSizes[r][c] > 0)
				shares += cellSizes[r][c];
			else if (row[c] != null)
				fixed += row[c].bounds.width;
		}
		int room = Fixed.max(bounds.width - fixed, 0);
		int x = 0;
		for (int c = 0; c < row.length; c++) {
			MenuItem item = row[c];
			int w = cellSizes[r][c] > 0 ? room * cellSizes[r][c] / shares : item != null ? item.bounds.width : 0;
			if (item != null) {
				int align = cellAligns[r][c];
				item.bounds.x = (short) (x + ((align & 1) != 0 ? (w - item.bounds.width) / 2 : 0));
				item.bounds.y = (short) (y + ((align & 2) != 0 ? (h - item.bounds.height) / 2 : 0));
				if (align == 0 && cellSizes[r][c] > 0) {
					item.bounds.width = (short) w;
					item.bounds.height = (short) h;
				}
				if (item instanceof Scene)
					((Scene) item).update();
			}
			x += w;
		}
	}

	// build the cells
	public void setup() {
	}

	public void show() {
	}

	public void hide() {
	}

	public void handleInput() {
	}

	public void reset() {
		show();
	}

	public void onLeave() {
		hide();
	}

	// rows of size 0 are not shown
	public void paint(Graphics g) {
		for (int r = 0; r < cells.length; r++)
			for (int c = 0; c < cells[r].length; c++) {
				MenuItem item = cells[r][c];
				if (item != null && rowSizes[r] != 0) {
					item.bounds.translate(bounds);
					item.paint(g);
					item.bounds.untranslate(bounds);
				}
			}
	}

	public void tick() {
		handleInput();
	}
}
