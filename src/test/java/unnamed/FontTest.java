/*
 * Loads fonts and images from the game's .is archives. It checks string measuring with per-glyph
 * and per-line spacing, that missing archives, entries and files give null, and that each indexed
 * strip's frame sizes add up to its PNG.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import org.junit.Test;

public class FontTest
{
	@Test
	public void menuFontMeasuresGlyphsPlusSpacingAndSkipsUnknownCharacters()
	{
		Font f = new Font( new ResourceArchive( "/smallfont.is", true ), "smallfont" );
		int a = f.stringWidth( "A" ), b = f.stringWidth( "B" );
		// With spacingX at -1, each of the two glyphs in "AB" loses a pixel, hence a + b - 2.
		f.spacingX = -1;
		f.spacingY = -1;
		assertEquals( a + b - 2, f.stringWidth( "AB" ) );
		// The newline and the accented letter add no width, so this matches plain "AB".
		assertEquals( f.stringWidth( "AB" ), f.stringWidth( "A\nB\u00e9" ) );
		assertEquals( f.height() - 1, f.lineHeight() );
		// The copy's spacing is its own: setting it to 0 gives a + b, while f still gives a + b -
		// 2.
		Font copy = new Font( f );
		copy.spacingX = 0;
		assertEquals( a + b, copy.stringWidth( "AB" ) );
		assertEquals( a + b - 2, f.stringWidth( "AB" ) );
	}

	@Test
	public void absentArchiveImageAndFileAreNull()
	{
		assertNull( new ResourceArchive( "/absent.is", false ).getImage( "bar" ) );
		assertNull( new ResourceArchive( "/menubars.is", false ).getImage( "absent" ) );
		assertNull( ResourceArchive.loadImage( "/absent.png" ) );
	}

	@Test
	public void indexSizesMatchThePngs() throws Exception
	{
		String[][] entries = {
			{ "/smallfont.is", "smallfont", "/smallfont.png" }, { "/mediumfont.is", "mediumfont", "/mediumfont.png" },
			{ "/menubars.is", "bar", "/menubars-bar.png" }, { "/portraits.is", "portrait", "/portraits-portrait.png" },
			{ "/menu.is", "button-icon", "/menu-button-icon.png" }, { "/menu.is", "stick", "/menu-stick.png" },
			{ "/menu.is", "left-tri", "/menu-left-tri.png" }, { "/menu.is", "right-tri", "/menu-right-tri.png" },
			{ "/menu.is", "chalk", "/menu-chalk.png" } };
		for( String[] e : entries )
		{
			// Frames lie side by side in the PNG, so their widths sum to its width and frame 0 has
			// its height.
			ImageStrip img = new ResourceArchive( e[ 0 ], false ).getImage( e[ 1 ] );
			BufferedImage png = ImageIO.read( getClass().getResource( e[ 2 ] ) );
			int w = 0;
			for( int i = 0; i < img.frameCount; i++ )
				w += img.frameWidth( i );
			assertEquals( e[ 1 ], png.getWidth(), w );
			assertEquals( e[ 1 ], png.getHeight(), img.frameHeight( 0 ) );
		}
		assertEquals( 13, new ResourceArchive( "/portraits.is", false ).getImage( "portrait" ).frameCount );
	}
}
