package unnamed;

import static org.junit.Assert.*;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.lib.sys.Application;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// the front-end menus as the game runs them: keys through Display's latch, one Display.tick() a frame
public class MenuTest {

	private static GameMidlet game;

	private static Image screen;

	@BeforeClass
	public static void menus() throws Exception {
		HeadlessPhone.boot();
		game = new GameMidlet();
		game.initResources();
		// Key events go only to the menus here, not to a game.
		GameApp.state = 1;
		// 40 ms frames are 25 frames a second; 2621/65536 is about 0.04 s per frame.
		Application.frameMillis = 40;
		Application.frameDelta = 2621;
		screen = Image.createImage(Display.screenWidth, Display.screenHeight);
	}

	// a key pressed and let go within one frame
	private static void press(int keyCode) {
		// The key goes down and up before the tick, so only Display's latch can carry the press
		// into the frame.
		Display.keyEvent(keyCode, true);
		Display.keyEvent(keyCode, false);
		frame();
	}

	private static void frame() {
		Display.tick();
		game.paint(screen.getGraphics());
	}

	@Test
	public void cursorMovesOverShownButtonsFireOpensThePageBackReturns() {
		game.onStackEmpty();
		ItemPage main = GameMidlet.mainMenu;
		assertSame(main, GameScreen.currentScene);
		assertEquals(0, main.selectedIndex); // START, chosen when the page opens
		frame();
		press(-2); // down
		assertEquals(1, main.selectedIndex);
		press('8'); // 8 is down too
		assertEquals(2, main.selectedIndex);
		// Two presses up go from 2 back to 0.
		press(-1);
		press('2'); // 2 is up
		press(-1);
		assertEquals(0, main.selectedIndex);
		press(-7); // no BACK on the main menu
		assertSame(main, GameScreen.currentScene);

		press('5'); // 5 is FIRE: START opens the game-mode page
		ItemPage start = GameMidlet.startMenu;
		assertSame(start, GameScreen.currentScene);
		// NEW GAME and CONTINUE are hidden, GAME MODE is a heading: QUICK MATCH is chosen
		assertSame(GameMidlet.quickMatchButton, start.items.elementAt(start.selectedIndex));
		// Up on the first shown choice stays put, and so does down on the last: the cursor does
		// not wrap.
		press(-1);
		assertSame(GameMidlet.quickMatchButton, start.items.elementAt(start.selectedIndex));
		press(-2);
		assertSame(GameMidlet.multiplayerButton, start.items.elementAt(start.selectedIndex));
		press(-2);
		assertSame(GameMidlet.multiplayerButton, start.items.elementAt(start.selectedIndex));
		assertTrue(GameMidlet.multiplayerButton.bounds.y > GameMidlet.quickMatchButton.bounds.y);

		press(-7); // BACK
		assertSame(main, GameScreen.currentScene);
		assertEquals(0, main.selectedIndex);
	}

	@Test
	public void helpScrollsWhileTheKeyIsHeldAndOnlyThen() {
		game.onStackEmpty();
		press(-2);
		press(-6); // the left soft key selects: HELP
		assertTrue(GameScreen.currentScene instanceof GameView);
		GameView view = (GameView) GameScreen.currentScene;
		assertTrue(view.page.textBounds.height > view.bounds.height);
		assertEquals(0, view.page.scrollOffset);

		Display.keyEvent(-2, true);
		for (int i = 0; i < 10; i++)
			frame();
		int held = view.page.scrollOffset;
		// At 100 px/s, 10 frames of 40 ms give 40 px; asking for only 30 leaves room for rounding.
		assertTrue("scrolled " + held, held <= -30); // 100 px/s for 0.4 s
		Display.keyEvent(-2, false);
		frame();
		frame();
		assertEquals(held, view.page.scrollOffset); // let go: it stops
		// The scroller's progress mirrors the page offset.
		assertEquals(-view.page.scrollOffset, view.scroller.progress);

		Display.keyEvent(-1, true);
		// 50 frames are 2 s of scrolling up, far more than needed, to show the offset stops at 0.
		for (int i = 0; i < 50; i++)
			frame();
		Display.keyEvent(-1, false);
		assertEquals(0, view.page.scrollOffset); // not past the top

		press(-7);
		assertSame(GameMidlet.mainMenu, GameScreen.currentScene);
	}

	@Test
	public void nameEntryTakesOneLetterPerFire() {
		game.replaceScene(GameMidlet.saveScreen);
		NameEntryScreen names = GameMidlet.saveScreen;
		assertEquals(0, names.cursorPos);
		press(-5);
		assertEquals(1, names.cursorPos);
		press(-7); // CLEAR takes it back
		assertEquals(0, names.cursorPos);
	}

	// no scene up (the stack ran empty): the soft keys find nothing to act on
	@Test
	public void softKeysWithNoSceneDoNothing() {
		game.showMenu("", 3, -1, false);
		GameScreen.currentScene = null;
		press(-6);
		press(-7);
		assertNull(GameScreen.currentScene);
	}

	// a page with nothing to choose: FIRE and the left soft key choose nothing
	@Test
	public void fireOnAPageWithNothingToChooseDoesNothing() {
		ItemPage empty = new ItemPage();
		game.replaceScene(empty);
		// An empty page selects nothing, shown as -1.
		assertEquals(-1, empty.selectedIndex);
		press(-5);
		press(-6);
		assertSame(empty, GameScreen.currentScene);
	}

	// a box narrower than one letter: a letter a line, and the layout ends
	@Test(timeout = 5000)
	public void aBoxNarrowerThanALetterStillLaysOut() {
		Menu box = new Menu();
		box.bounds.width = 1;
		box.setText(GameScreen.menuFont, "AB");
		box.layout();
		// One letter a line gives two lines for "AB".
		assertEquals(2 * GameScreen.menuFont.lineHeight(), box.textBounds.height);
	}
}
