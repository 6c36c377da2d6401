package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// An image set (.is): a text index, one image a line ('#' starts a comment):
//   image <name> <png> <frames> <frame width> <frame height>
//   font <name> <png> <height> <ascent> <first char> <colours> <glyph widths...>
// The PNG holds the frames side by side; a font's frames are its glyphs,
// repeated once per colour. An absent archive holds no images.
public final class ResourceArchive
{
	private final Vector names = new Vector();
	private final Vector images = new Vector();
	private final Vector fontInfo = new Vector();
	// resident archives (the fonts) keep their pixels on release()
	private final boolean resident;

	public ResourceArchive( String path, boolean resident )
	{
		this.resident = resident;
		final String text = readText( path );
		if( text == null )
			return;
		int start = 0;
		while( start < text.length() )
		{
			int end = text.indexOf( '\n', start );
			if( end < 0 )
				end = text.length();
			final Vector t = tokens( text.substring( start, end ) );
			start = end + 1;
			if( t.size() < 5 || ( (String)t.elementAt( 0 ) ).startsWith( "#" ) )
				continue;
			final String kind = (String)t.elementAt( 0 );
			final String png = (String)t.elementAt( 2 );
			if( kind.equals( "image" ) )
			{
				images.addElement( new ImageStrip( png, ImageStrip.equalFrames( number( t, 3 ), number( t, 4 ) ), number( t, 5 ) ) );
				fontInfo.addElement( null );
			}
			else
			{
				// font: frames = glyphs x colours
				final int glyphs = t.size() - 7;
				final int colours = number( t, 6 );
				final short[] widths = new short[ glyphs * colours ];
				for( int i = 0; i < widths.length; i++ )
					widths[ i ] = (short)number( t, 7 + i % glyphs );
				images.addElement( new ImageStrip( png, widths, number( t, 3 ) ) );
				fontInfo.addElement( new int[] { number( t, 5 ), glyphs, number( t, 4 ) } );
			}
			names.addElement( t.elementAt( 1 ) );
		}
	}

	public final ImageStrip getImage( String name )
	{
		final int i = names.indexOf( name );
		return( i < 0 ? null : (ImageStrip)images.elementAt( i ) );
	}

	// { first char, glyph count, ascent } of a font image, or null
	public final int[] getFontInfo( String name )
	{
		final int i = names.indexOf( name );
		return( i < 0 ? null : (int[])fontInfo.elementAt( i ) );
	}

	public final void reload()
	{
		for( int i = 0; i < images.size(); i++ )
			( (ImageStrip)images.elementAt( i ) ).reload();
	}

	public final void release()
	{
		if( resident )
			return;
		for( int i = 0; i < images.size(); i++ )
			( (ImageStrip)images.elementAt( i ) ).release();
	}

	// a PNG from the jar, or null when the file is absent
	public static final Image loadImage( String path )
	{
		final InputStream in = ResourceArchive.class.getResourceAsStream( path );
		if( in == null )
			return( null );
		try
		{
			return( Image.createImage( in ) );
		}
		catch( IOException e )
		{
			return( null );
		}
		finally
		{
			close( in );
		}
	}

	private static String readText( String path )
	{
		final InputStream in = ResourceArchive.class.getResourceAsStream( path );
		if( in == null )
			return( null );
		try
		{
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buf = new byte[ 512 ];
			int n;
			while( ( n = in.read( buf ) ) > 0 )
				out.write( buf, 0, n );
			return( new String( out.toByteArray() ) );
		}
		catch( IOException e )
		{
			return( null );
		}
		finally
		{
			close( in );
		}
	}

	private static void close( InputStream in )
	{
		try
		{
			in.close();
		}
		catch( IOException e )
		{
		}
	}

	private static Vector tokens( String line )
	{
		final Vector t = new Vector();
		int start = -1;
		for( int i = 0; i <= line.length(); i++ )
		{
			final boolean space = i == line.length() || line.charAt( i ) <= ' ';
			if( space && start >= 0 )
			{
				t.addElement( line.substring( start, i ) );
				start = -1;
			}
			else if( !space && start < 0 )
				start = i;
		}
		return( t );
	}

	private static int number( Vector t, int i )
	{
		return( Integer.parseInt( (String)t.elementAt( i ) ) );
	}
}
