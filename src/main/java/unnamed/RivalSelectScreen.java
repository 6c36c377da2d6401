/*
 * Rival selection screen: shows the rivals listed in rivalOrder whose bit is set in
 * GameMidlet.unlockMask[0], with a portrait, full name and a two-column profile of labels and
 * values. The profile comes from parallel tables indexed by rival id. Left and right input move
 * selectedIndex, a position in rivalOrder, to the neighbouring unlocked rival, and selectRival
 * refreshes the texts and arrow flags. Confirming copies the choice into Board and starts a game.
 * Resources load in show and are released in hide, and paint draws nothing while the screen is
 * inactive.
 */
package unnamed;

import com.slg.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class RivalSelectScreen extends MenuList
{
	public Menu rivalMenu;
	public Menu infoMenu;
	public AnimatedPortrait portraitView;
	public Label versusLabel;
	public Label rivalNameLabel;

	/**
	 * The sheet's frames follow rival ids; portraitImage is a four-frame working strip filled by
	 * updatePortraits.
	 */
	public static ImageStrip portraitSheet;
	public static ResourceArchive resources;
	public static ImageStrip portraitImage;
	private static boolean active = false;

	/**
	 * A position in rivalOrder, not a rival id; getSelectedRival maps one to the other.
	 */
	public static int selectedIndex = 0;
	/**
	 * These decide whether paint draws the left and right arrows; selectRival recomputes them.
	 */
	private boolean hasPrevious = true;
	private boolean hasNext = true;

	// rivals in menu order; the referee and commentator are not selectable
	public static final int[] rivalOrder = { 11, 10, 9, 8, 7, 6, 5, 4, 3, 0 };

	public static final String[] rivalNames = {
		"Ronnie O'Sullivan", "REFEREE", "COMMENTATOR",
		"Stephen Maguire", "Shaun Murphy", "John Higgins",
		"Mark Selby", "Marco Fu", "Neil Robertson",
		"Stephen Hendry", "Ding Junhui", "Judd Trump"
	};

	public static final String[] rivalShortNames = {
		"RONNIE", "REF", "COMMENTATOR",
		"MAGUIRE", "MURPHY", "HIGGINS",
		"SELBY", "FU", "NEIL",
		"HENDRY", "JUNHUI", "TRUMP"
	};

	/**
	 * This and the tables below are indexed by rival id, the same index as rivalNames.
	 */
	public static final int[] rankings = {
		1, 0, 0,    // Ronnie, Ref, Commentator
		2, 3, 4,    // Maguire, Murphy, Higgins
		7, 8, 9,    // Selby, Fu, Neil
		10, 13, 30  // Hendry, Junhui, Judd Trump
	};

	public static final String[] births = {
		"5-12-75", "", "",           // Ronnie, Ref, Commentator
		"13-03-81", "10-08-82", "18-05-75",  // Maguire, Murphy, Higgins
		"19-06-83", "8-01-78", "11-02-82",   // Selby, Fu, Neil
		"13-01-69", "1-04-1987", "21-08-89"  // Hendry, Junhui, Judd Trump
	};

	public static final String[] birthplaces = {
		"ESSEX", "", "",                          // Ronnie, Ref, Commentator
		"GLASGOW", "MANCHESTER", "LANARKSHIRE",   // Maguire, Murphy, Higgins
		"LEICESTER", "HAPPY VALLEY", "MELBOURNE", // Selby, Fu, Neil
		"PERTHSHIRE", "SHANGHAI", "BRISTOL"       // Hendry, Junhui, Judd Trump
	};

	public static final int[] turnedPro = {
		1992, 0, 0,  // Ronnie, Ref, Commentator
		1998, 1998, 1992,  // Maguire, Murphy, Higgins
		1999, 1998, 1998,  // Selby, Fu, Neil
		1985, 2003, 2005   // Hendry, Junhui, Judd Trump
	};

	public static final String[] maxBreaks = {
		"147 (x9)", "", "",      // Ronnie, Ref, Commentator
		"147 (x2)", "147", "147 (x5)",  // Maguire, Murphy, Higgins
		"147", "147", "141",            // Selby, Fu, Neil
		"147 (x9)", "147 (x2)", "142"   // Hendry, Junhui, Judd Trump
	};

	// five stat values per rival
	public static final int[][] rivalStats = {
		{ 100, 100, 100, 100,   0 },  // Ronnie
		{   0,   0,   0,   0,   0 },  // Ref
		{   0,   0,   0,   0,   0 },  // Commentator
		{  75,  85,  85,  85,  90 },  // Maguire
		{  70,  80,  80,  80,  85 },  // Murphy
		{  65,  75,  75,  75,  80 },  // Higgins
		{  60,  70,  70,  70,  70 },  // Selby
		{  55,  65,  65,  65,  65 },  // Fu
		{  50,  60,  60,  60,  60 },  // Neil
		{  50,  55,  55,  55,  60 },  // Hendry
		{  40,  50,  50,  50,  40 },  // Junhui
		{  40,  55,  55,  55,  40 },  // Judd Trump
	};

	// 16.16 fixed-point scale factors: 0.6, 0.8, 1.0
	private static final int[] statScales = { 39321, 52428, 65536 };

	/**
	 * Scales a stat by the chosen factor in 16.16 and truncates toward zero. If Fixed.mul is a
	 * 16.16 multiply, a stat of 100 at phase 0 gives 59, because 39321 is just under 0.6.
	 */
	public static final int interpolateStat(int i, int statIdx, int scalePhase)
	{
	    int base = rivalStats[i][statIdx] << 16;
	    if (statIdx < 5)
	    {
	    	int scaled = Fixed.mul(statScales[scalePhase], base);
	    	return scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
	    }
	    return rivalStats[i][statIdx];
	}

	public static final int getStat(int i, int statIdx)
	{
		return rivalStats[ i ][ statIdx ];
	}

	/**
	 * Case-insensitive test of whether name starts with a short name, tried in id order, so the
	 * first prefix that matches wins. A name shorter than a short name cannot match it. The result
	 * is 0 both for a match at id 0 and when nothing matches.
	 */
	public static final int findRival( final String name )
	{
		for( int r = 0; r < 12; r++ )
			if( name.regionMatches( true, 0, rivalShortNames[ r ], 0, rivalShortNames[ r ].length() ) )
				return( r );
		return( 0 );
	}

	/**
	 * blinkPhase alternates between 0 and 1 to pick the arrow frame; blinkTimer counts down by
	 * frameMillis and is topped up by 200.
	 */
	private int blinkPhase = 0;
	private int blinkTimer = 200;

	/**
	 * index is a rival id. refreshRival reads selectedIndex instead, so that must already point at
	 * the same rival.
	 */
	private void refreshInfo(int index)
	{
		final Font font = GameScreen.textFont;
		rivalMenu.clear();
		final String header = buildHeaderText(index);
		rivalMenu.setText( font, header );
		rivalMenu.layout();

		infoMenu.clear();
		final String stats = buildStatsText(index);
		infoMenu.setText( font, stats );
		infoMenu.layout();
		refreshRival();
	}

	public RivalSelectScreen()
	{
		super( 4 );

		resources = new ResourceArchive( "/portraits.is", false );
		portraitSheet = resources.getImage( "portrait" );
		if( portraitSheet != null )
		{
			// Each of the four frames has the size of sheet frame 0, and all start as copies of it
			// until updatePortraits fills them.
			portraitImage = ImageStrip.create( portraitSheet.frameWidth( 0 ) * 4, portraitSheet.frameHeight( 0 ), 4, (byte)0 );
			portraitImage.copyFrame( portraitSheet, 0, 0 );
			portraitImage.copyFrame( portraitSheet, 0, 1 );
			portraitImage.copyFrame( portraitSheet, 0, 2 );
			portraitImage.copyFrame( portraitSheet, 0, 3 );
			portraitView = new FramedCell( portraitSheet, 0 );
		}

		final Font font = GameScreen.textFont;
		versusLabel = new Label( GameScreen.menuFont, "VERSUS" );
		rivalNameLabel = new Label( font, rivalShortNames[ getSelectedRival() ] );
		rivalMenu = new Menu();
		infoMenu = new Menu();

		rivalMenu.width = 768;
		infoMenu.width = 256;
		rivalMenu.itemHeight = infoMenu.itemHeight = GameScreen.menuFont.height() - 1;

		setRow( 0, 1, -1, 0 );
		setRow( 1, 1, -1, 0 );
		setRow( 2, 1, 1, 0 );
		setRow( 3, 3, 4, 0 );

		place( 0, 0, versusLabel, 1, 1 );
		place( 1, 0, portraitView, 1, 3 );
		place( 2, 0, rivalNameLabel, 1, 3 );
		place( 3, 0, rivalMenu, 6, 0 );
		place( 3, 1, null, 1, 0 );
		place( 3, 2, infoMenu, 6, 0 );
	}

	public final void startResources()
	{
		try
		{
			resources.reload();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public final void stopResources()
	{
		try
		{
			resources.release();
		}
		catch( Exception error )
		{
			error.printStackTrace();
		}
	}

	/**
	 * Returns the first position after startIdx whose rival bit, 1 shifted by the rival id, is set
	 * in unlockMask[0], or -1 if none is. Passing -1 finds the first unlocked rival.
	 */
	public final int nextAvailable( final int startIdx )
	{
	    int i = startIdx + 1;
	    while (i < rivalOrder.length)
	    {
	    	final int bit = 1 << rivalOrder[i];
	    	if( (GameMidlet.unlockMask[0] & bit) != 0 )
	    		return( i );
	        i++;
	    }
	    return( -1 );
	}

	/**
	 * Searches downward from startIdx-1 in the same way; returns -1 at position 0 or when no
	 * earlier rival is unlocked.
	 */
	public final int previousAvailable( final int startIdx )
	{
	    int i = startIdx;
	    if( i == 0 )
	        return( -1 );
	    else
	    {
		    i = startIdx - 1;
		    while (i >= 0)
		    {
		    	final int bit = 1 << rivalOrder[ i ];
		    	
		    	if( ( GameMidlet.unlockMask[ 0 ] & bit ) != 0 )
		    		return( i );
		        i--;
		    }
		    return( -1 );
	    }
	}

	public final void show()
	{
		// selectRival reads selectedIndex for the arrow flags, so selectedIndex is stored before
		// the call.
		selectedIndex = nextAvailable( - 1 );
		selectRival( selectedIndex );
		if( GameMidlet.selectedGame == -1 )
			if( GameMidlet.playState == 0 )
				GameMidlet.selectedGame = 1;
		// Resources reload before the screen shows, and active is set last so paint stays idle
		// until then.
		startResources();
		super.show();
		active = true;
	}

	public final void hide()
	{
		// Cleared first so paint stops before the resources are released.
		active = false;
		super.hide();
		stopResources();
	}

	public static final int getSelectedRival()
	{
		return( rivalOrder[ selectedIndex ] );
	}

	public final void refreshRival()
	{
		super.update();
		versusLabel.setText( "CHOOSE RIVAL" );
		// The rival id doubles as the portrait frame number.
		portraitView.frameIndex = getSelectedRival();
		rivalNameLabel.setText( rivalNames[ getSelectedRival() ] );
		place( 1, 0, portraitView, 1, 3 );
	}

	private static String infoText = "";
	private static String headerText = "";

	public final void paint( final Graphics g )
	{
		if( !active )
			return;

		// If frameMillis is 50, the timer runs out on every fourth paint and the arrows change
		// frame.
		blinkTimer -= Application.frameMillis;
		if (blinkTimer < 0)
		{
			blinkTimer += 200;
			blinkPhase = 1 - blinkPhase;
		}

		super.paint( g );

		if( GameMidlet.playState == 0 || GameMidlet.playState == 2 )
		{
			Label n;
			n = rivalNameLabel;
			// The arrows are centred vertically on the name label, shifted by a scaled 4, and sit
			// 2 pixels outside its left and right edges.
			int rowY = n.bounds.y + Display.scale( 4 );
			if (hasPrevious)
			{
				GameMidlet.leftTriImage.paintFrame(g, blinkPhase,
					n.bounds.x - GameMidlet.leftTriImage.frameWidth(0) - 2,
					rowY - 2 + n.bounds.height / 2 - GameMidlet.leftTriImage.frameHeight(0) / 2);
			}
			if (hasNext)
			{
				GameMidlet.rightTriImage.paintFrame(g, blinkPhase,
					n.bounds.x + n.bounds.width + 2,
					rowY - 2 + n.bounds.height / 2 - GameMidlet.rightTriImage.frameHeight(0) / 2);
			}
		}
	}

	/**
	 * Slot 0 takes the player's frame, slot 1 the frame at Board.aiLevel, and slots 2 and 3 frames
	 * 1 and 2, the ids rivalNames gives the referee and commentator. The sheet is locked around
	 * the copies.
	 */
	public static final void updatePortraits()
	{
		if( portraitImage == null || portraitSheet == null )
			return;
		portraitSheet.lock();
		
		final int playerFrame = Board.playerPortrait, rivalFrame = Board.aiLevel;
		
		portraitImage.copyFrame( portraitSheet, playerFrame,	0 );
		portraitImage.copyFrame( portraitSheet, rivalFrame,	1 );
		portraitImage.copyFrame( portraitSheet, 1, 	2 );
		portraitImage.copyFrame( portraitSheet, 2, 	3 );
		portraitSheet.unlock();
	}

	public final void confirmSelection()
	{
		final int rivalIdx = rivalOrder[ selectedIndex ];
		Board.playerPortrait = 0;
		// setAiLevel runs before updatePortraits, which reads Board.aiLevel for the rival slot.
		Board.setAiLevel( rivalIdx );
		updatePortraits();
		GameMidlet.instance.startNewGame();
	}

	public final void selectRival(int newIndex)
	{
		final int rivalIdx = rivalOrder[ newIndex ];
		rivalNameLabel.setText( rivalNames[ rivalIdx ] );
		refreshInfo( rivalIdx );
		refreshRival();
		// These use selectedIndex, not newIndex, so callers store the new position first, as show
		// and handleInput do.
		hasPrevious = ( previousAvailable( selectedIndex ) != - 1 );
		hasNext = ( nextAvailable( selectedIndex ) != - 1 );
	}

	public final void handleInput()
	{
		if( GameMidlet.playState == 0 || GameMidlet.playState == 2 )
		{
			int nextIdx;
			// Each step searches for an unlocked neighbour; a -1 result leaves the selection
			// unchanged, so the list does not wrap at either end.
			if( Scene.isPressed( 2 ) )
			{
				nextIdx = previousAvailable( selectedIndex );
				if( nextIdx != -1 )
				{
					selectedIndex = nextIdx;
					selectRival( nextIdx );
				}
			}
			if( Scene.isPressed( 4 ) )
			{
				nextIdx = nextAvailable( selectedIndex );
				if( nextIdx != -1 )
				{
					selectedIndex = nextIdx;
					selectRival( nextIdx );
				}
			}
		}
		// Confirm and back are checked in every play state, while stepping between rivals works
		// only in states 0 and 2.
		if( Scene.isPressed( 32784 ) )
			confirmSelection();

		if( Scene.isPressed( 65536 ) )
			GameMidlet.instance.goBack( true );
	}

	/**
	 * Writes one value per line, in the same order as the labels from buildHeaderText; the referee
	 * and commentator ids give zeros and empty lines.
	 */
	public static final String buildStatsText(int index)
	{
		infoText = "";
		infoText = infoText
			+ rankings[ index ] + "\n"
			+ births[ index ] + "\n"
			+ birthplaces[ index ] + "\n"
			+ turnedPro[ index ] + "\n"
			+ maxBreaks[ index ] + "\n";
		return( infoText );
	}

	public static final String buildHeaderText(int index)
	{
		headerText = "";
		headerText = headerText + "RANKING:\n"
			+ "BORN:\n"
			+ "LIVES:\n"
			+ "TURNED PRO:\n"
			+ "MAX BREAK:\n";
		return( headerText );
	}
}
