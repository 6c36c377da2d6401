/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the game calls.
 * fillTriangle draws through MIDP's Graphics.fillTriangle; the alpha byte is dropped (the game always passes it opaque).
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

	void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
