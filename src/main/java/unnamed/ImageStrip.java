package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A strip of frames laid out side by side in one image. Frames from an
// archive or a PNG know their sizes at once; the pixels are read from the
// PNG when first needed, and release/reload drop and read them again.
public final class ImageStrip
{
	// set by whoever narrows the Graphics clip; unclipped drawing resets the clip first
	public static boolean clipDirty = false;

	public int frameCount;

	private Image image;
	private final String path;
	private final short[] frameX;
	private final short[] frameW;
	private final short height;
	private boolean locked = false;

	public ImageStrip( String path, short[] widths, int height )
	{
		this.path = path;
		this.frameCount = widths.length;
		this.frameW = widths;
		this.height = (short)height;
		frameX = new short[ frameCount ];
		int x = 0;
		for( int i = 0; i < frameCount; i++ )
		{
			frameX[ i ] = (short)x;
			x += widths[ i ];
		}
	}

	public static final short[] equalFrames( int frames, int width )
	{
		final short[] w = new short[ frames ];
		for( int i = 0; i < frames; i++ )
			w[ i ] = (short)width;
		return( w );
	}

	// a single-frame image from a PNG; null when the file is absent
	public static final ImageStrip load( String path )
	{
		final Image img = ResourceArchive.loadImage( path );
		if( img == null )
			return( null );
		final ImageStrip i = new ImageStrip( path, equalFrames( 1, img.getWidth() ), img.getHeight() );
		i.image = img;
		return( i );
	}

	// a blank mutable image of the given size, cut into equal frames
	public static final ImageStrip create( int width, int height, int frames, byte flags )
	{
		final ImageStrip i = new ImageStrip( null, equalFrames( frames, width / frames ), height );
		i.image = Image.createImage( width, height );
		return( i );
	}

	public final short frameWidth( int frame )
	{
		return( frameW[ frame ] );
	}

	public final short frameHeight( int frame )
	{
		return( height );
	}

	public final void paintFrame( Graphics g, int frame, int x, int y )
	{
		if( clipDirty )
		{
			g.setClip( 0, 0, Display.screenWidth * 2, Display.screenHeight * 2 );
			clipDirty = false;
		}
		blit( g, frame, x, y );
	}

	// clip = { x, y, width, height }
	public final void paintFrame( Graphics g, int frame, int x, int y, int[] clip )
	{
		g.setClip( clip[ 0 ], clip[ 1 ], clip[ 2 ], clip[ 3 ] );
		clipDirty = true;
		blit( g, frame, x, y );
	}

	// draws a frame within the current clip
	final void blit( Graphics g, int frame, int x, int y )
	{
		if( image == null )
			reload();
		if( image != null )
			g.drawRegion( image, frameX[ frame ], 0, frameW[ frame ], height, 0, x, y, Graphics.TOP | Graphics.LEFT );
	}

	// copies a frame of src into a frame of this (mutable) image
	public final void copyFrame( ImageStrip src, int srcFrame, int dstFrame )
	{
		if( src.image == null )
			src.reload();
		final Graphics g = image.getGraphics();
		g.setColor( 0 );
		g.fillRect( frameX[ dstFrame ], 0, frameW[ dstFrame ], height );
		g.drawRegion( src.image, src.frameX[ srcFrame ], 0, Math.min( src.frameW[ srcFrame ], frameW[ dstFrame ] ),
			Math.min( src.height, height ), 0, frameX[ dstFrame ], 0, Graphics.TOP | Graphics.LEFT );
	}

	public final void lock()
	{
		locked = true;
		reload();
	}

	public final void unlock()
	{
		locked = false;
	}

	public final void release()
	{
		if( !locked && path != null )
			image = null;
	}

	public final void reload()
	{
		if( image == null && path != null )
			image = ResourceArchive.loadImage( path );
	}
}
