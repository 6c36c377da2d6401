/*
 * Static drawing helpers that share two pieces of state: the colour last set through setColor,
 * which fillTriangle hands to DirectGraphics, and the ImageStrip.clipDirty flag, which drawHatch
 * raises after narrowing the clip and which drawCrosshair and fillTriangle clear after widening
 * the clip to twice the screen size.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class DrawUtil
{
	/**
	 * Starts as -1, which is opaque white, so fillTriangle draws white until setColor runs.
	 */
	private static int currentColor = -1;

	public static final void drawCrosshair( Graphics g, int x, int y )
	{
		if( ImageStrip.clipDirty )
		{
			g.setClip( 0, 0, Display.screenWidth * 2, Display.screenHeight * 2 );
			ImageStrip.clipDirty = false;
		}
		
		g.drawLine( x - 1, y, x + 1, y );
		g.drawLine( x, y - 1, x, y + 1 );
	}

	public static final void setColor( Graphics g, int rgb )
	{
		// The alpha byte is forced opaque because DirectGraphics takes the colour as ARGB.
		currentColor = 0xFF000000 | rgb;
		g.setColor( currentColor );
	}

	public static final void fillTriangle( Graphics g, int x1, int y1, int x2, int y2, int x3, int y3 )
	{
		if( ImageStrip.clipDirty )
		{
			g.setClip( 0, 0, Display.screenWidth * 2, Display.screenHeight * 2 );
			ImageStrip.clipDirty = false;
		}
		
		final DirectGraphics dg = DirectUtils.getDirectGraphics( g );
		dg.fillTriangle( x1, y1, x2, y2, x3, y3, currentColor );
	}

	public static final void drawHatch( Graphics g, int color, int x, int y, int w, int h )
	{
		int pos;
		g.setClip( x, y, w, h );
		ImageStrip.clipDirty = true;
		
		g.setColor( color );
		pos = 0;
		// Lines start every 2 pixels along the top edge, then along the left edge, and run at 45
		// degrees; the clip set above trims them to the box.
		while (pos < w)
		{
			g.drawLine(x + pos, y, x + pos + w, y + w);
			pos += 2;
		}
		pos = 0;
		while (pos < h)
		{
			g.drawLine(x, y + pos, x + h, y + pos + h);
			pos += 2;
		}
	}

	public static final int blendColor(int alpha, int colorA, int colorB)
	{
	    int rDiff = ((colorB >> 16) & 0xFF) - ((colorA >> 16) & 0xFF);
	    int gDiff = ((colorB >> 8)  & 0xFF) - ((colorA >> 8)  & 0xFF);
	    int bDiff = ( colorB        & 0xFF) - ( colorA        & 0xFF);

	    int rScaled = (rDiff < 0 ? -(-rDiff << 16) : rDiff << 16);
	    int gScaled = (gDiff < 0 ? -(-gDiff << 16) : gDiff << 16);
	    int bScaled = (bDiff < 0 ? -(-bDiff << 16) : bDiff << 16);

	    int rMul = Fixed.mul(rScaled, alpha);
	    int rBlend = (rMul < 0 ? -(-rMul >> 16) : rMul >> 16);
	    int gMul = Fixed.mul(gScaled, alpha);
	    int gBlend = (gMul < 0 ? -(-gMul >> 16) : gMul >> 16);
	    int bMul = Fixed.mul(bScaled, alpha);
	    int bBlend = (bMul < 0 ? -(-bMul >> 16) : bMul >> 16);

	    rBlend = (((colorA >> 16) & 0xFF) + rBlend) & 0xFF;
	    gBlend = (((colorA >> 8)  & 0xFF) + gBlend) & 0xFF;
	    bBlend = (( colorA        & 0xFF) + bBlend) & 0xFF;

	    return (rBlend << 16) | (gBlend << 8) | bBlend;
	}
}
