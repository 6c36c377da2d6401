/*
 * Draws one frame of an ImageStrip with a one-pixel white border and a black block offset one
 * pixel down and right behind it. It draws under either a full-screen clip or a caller-given clip
 * rectangle, and ImageStrip.clipDirty records which clip is current. A FramedCell grows its bounds
 * to hold that border and shadow, and paints itself clipped to the screen rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FramedCell extends AnimatedPortrait {

	public FramedCell(ImageStrip sheet, int frame) {
		super(sheet, frame);
		// The extra 3 pixels on each axis leave room for the border at x and the black block drawn
		// from x+2 around the frame at x+1.
		bounds.width += (short) 3;
		bounds.height += (short) 3;
	}

	public final static void drawFramed(Graphics g, ImageStrip img, int idx, int x,
			int y, int[] clipRect) {
		if (clipRect == null) {
			// setClip is called only when an earlier clipped draw left clipDirty set, so repeated
			// unclipped draws skip it; twice the screen size gives a clip wider than anything
			// drawn.
			if (ImageStrip.clipDirty) {
				g.setClip(0, 0, Display.screenWidth * 2, Display.screenHeight
						* 2);
				ImageStrip.clipDirty = false;
			}

			g.setColor(0);
			g.fillRect(x + 2, y + 2, img.frameWidth(idx) + 2, img
					.frameHeight(idx) + 2);
			img.paintFrame(g, idx, x + 1, y + 1);
			// The reset is repeated after paintFrame, so the border is drawn under the full clip
			// if the flag is set at that point.
			if (ImageStrip.clipDirty) {
				g.setClip(0, 0, Display.screenWidth * 2, Display.screenHeight
						* 2);
				ImageStrip.clipDirty = false;
			}
			g.setColor(0xffffff);
			g.drawRect(x, y, img.frameWidth(idx) + 1, img.frameHeight(idx) + 1);
		} else {
			g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
			ImageStrip.clipDirty = true;
			g.setColor(0);
			g.fillRect(x + 2, y + 2, img.frameWidth(idx) + 2, img
					.frameHeight(idx) + 2);
			img.paintFrame(g, idx, x + 1, y + 1, clipRect);
			// The caller's clip is set again before the border and the flag is marked, so the next
			// unclipped draw knows to widen the clip.
			g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
			ImageStrip.clipDirty = true;
			g.setColor(0xffffff);
			g.drawRect(x, y, img.frameWidth(idx) + 1, img.frameHeight(idx) + 1);
		}
	}

	public final void paint(Graphics g) {
		// clipBuffer is refilled from the current screen rectangle on every paint, so drawFramed
		// always takes its clipped branch here.
		clipBuffer[0] = Display.screenRect.x;
		clipBuffer[1] = Display.screenRect.y;
		clipBuffer[2] = Display.screenRect.width;
		clipBuffer[3] = Display.screenRect.height;

		drawFramed(g, sheet, frameIndex, bounds.x, bounds.y, clipBuffer);
	}
}
