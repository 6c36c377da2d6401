/*
 * Paints one strip frame at the item's position, optionally over a second frame that scrolls
 * sideways and is drawn twice so it tiles, all clipped to the screen rectangle.
 */
package unnamed;

import com.slg.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public class AnimatedPortrait extends MenuItem
{
	public int frameIndex = 0;
	public int animFrame = -1;
	public ImageStrip sheet;
	private int scrollOffset = 0;

	/**
	 * Shared by every instance and refilled at the start of each paint, so its contents only mean
	 * something during a paint call.
	 */
	public static int[] clipBuffer = new int[4];

	public AnimatedPortrait(ImageStrip img, int frame)
	{
		sheet = img;
		frameIndex = frame;
		bounds.width = sheet.frameWidth(frameIndex);
		bounds.height = sheet.frameHeight(frameIndex);
	}

	public void paint( Graphics g )
	{
		final int[] clipArr = clipBuffer;
		final Rect vp = Display.screenRect;
		
		clipArr[0] = vp.x;
		clipArr[1] = vp.y;
		clipArr[2] = vp.width;
		clipArr[3] = vp.height;
		
		// -1 turns the scrolling backdrop off.
		if( animFrame != -1 )
		{
			final int fw = sheet.frameWidth( animFrame );
			
			// scrollOffset is 16.16 fixed point and wraps within one frame width
			scrollOffset += Application.frameDelta * 80;
			final int wPx = ( fw < 0 ? -(-fw << 16) : fw << 16 );
			while( scrollOffset < 0 )
				scrollOffset += wPx + 1;
			// Keeps the offset within 0..wPx, stepping by wPx+1.
			while( scrollOffset > ( wPx ) )
				scrollOffset -= wPx + 1;
			
			final int x = bounds.x;
			final int y = bounds.y;
			final int adjX = x + ( scrollOffset < 0 ? -(-scrollOffset >> 16) : scrollOffset >> 16 );
			
			sheet.paintFrame( g, animFrame, adjX, y, clipArr );
			// This copy, one frame width to the left, fills the gap the first copy leaves as it
			// slides right.
			sheet.paintFrame( g, animFrame, adjX - fw, y, clipArr );
		}
		sheet.paintFrame( g, frameIndex, bounds.x, bounds.y, clipArr );
	}
}
