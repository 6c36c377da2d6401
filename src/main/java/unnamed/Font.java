package unnamed;

import javax.microedition.lcdui.Graphics;

// A bitmap font: an archive image whose frames are the glyphs of the
// characters first..first+glyphs-1, repeated once per colour.
// colour -1 draws the first set (white); colour n >= 0 draws set n + 1
// (mediumfont: 0 = yellow) or the first set when the font has no such set.
// Characters outside the font take no room and draw nothing.
public class Font
{
	public int colour = -1;
	public int spacingX = 0;
	public int spacingY = 0;

	private final ImageStrip glyphs;
	private final int first;
	private final int count;
	private final short ascent;

	public Font( ResourceArchive archive, String name )
	{
		glyphs = archive.getImage( name );
		final int[] info = archive.getFontInfo( name );
		first = info[ 0 ];
		count = info[ 1 ];
		ascent = (short)info[ 2 ];
	}

	public Font( Font other )
	{
		glyphs = other.glyphs;
		first = other.first;
		count = other.count;
		ascent = other.ascent;
		colour = other.colour;
		spacingX = other.spacingX;
		spacingY = other.spacingY;
	}

	public final short height()
	{
		// Every line is as high as glyph 0.
		return( glyphs.frameHeight( 0 ) );
	}

	public final short lineHeight()
	{
		return( (short)( height() + spacingY ) );
	}

	public final short ascent()
	{
		return( ascent );
	}

	// advance of each character is its glyph width + spacingX
	public final short stringWidth( String s )
	{
		int w = 0;
		for( int i = 0; i < s.length(); i++ )
		{
			final int c = s.charAt( i ) - first;
			if( c >= 0 && c < count )
				w += glyphs.frameWidth( c ) + spacingX;
		}
		return( (short)w );
	}

	// top-left at x,y, drawn only inside clip
	public final void drawText( Graphics g, String s, int x, int y, Rect clip )
	{
		drawText( g, s, x, y, clip, -1 );
	}

	// cellWidth > 0: monospaced, character i centred in the cell at x + i * (cellWidth + spacingX)
	public final void drawText( Graphics g, String s, int x, int y, Rect clip, int cellWidth )
	{
		// clipDirty tells ImageStrip that the clip was set outside it.
		g.setClip( clip.x, clip.y, clip.width, clip.height );
		ImageStrip.clipDirty = true;
		// Set colour + 1 is used only if the image has all its frames. For example, with count 96,
		// colour 0 needs 192 frames and starts at frame 96.
		final int set = colour >= 0 && ( colour + 2 ) * count <= glyphs.frameCount ? ( colour + 1 ) * count : 0;
		final int right = clip.x + clip.width;
		// Drawing stops once the pen passes the clip's right edge.
		for( int i = 0; i < s.length() && x < right; i++ )
		{
			final int c = s.charAt( i ) - first;
			if( c < 0 || c >= count )
				continue;
			final int fw = glyphs.frameWidth( c );
			// For example, cellWidth 8, glyph 5 and spacingX 1 put the glyph 1 px into the cell.
			final int gx = cellWidth > 0 ? x + ( cellWidth - fw - spacingX ) / 2 : x;
			// Glyphs wholly left of the clip are skipped but still advance the pen.
			if( gx + fw > clip.x )
				glyphs.blit( g, set + c, gx, y );
			x += ( cellWidth > 0 ? cellWidth : fw ) + spacingX;
		}
	}
}
