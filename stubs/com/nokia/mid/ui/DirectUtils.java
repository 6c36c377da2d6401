/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the game calls.
 * getDirectGraphics wraps a MIDP Graphics; the drawing is done by MIDP itself.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
				g.setColor(argbColor & 0xFFFFFF);
				g.fillTriangle(x1, y1, x2, y2, x3, y3);
			}
		};
	}
}
