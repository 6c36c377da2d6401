package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// the screen and the keys: owns the full-screen MIDP canvas (GameApp makes it current), runs one frame
// in tick(), and latches the keys once a frame. GameScreen extends it.
public abstract class Display {

	public static Canvas canvas;

	public static int screenWidth;

	public static int screenHeight;

	public static Rect screenRect;

	public static boolean paused = false;

	public static boolean skipIntro = false;

	// GameView scroll speed as 128 x (16.16 px a second): GameMidlet.updateView divides 128.0 by it (100 px/s)
	public static int viewScrollSpeed = 100 << 23;

	// -1 title, 0 main menu (set by GameMidlet)
	public static int menuState = 0;

	// digit keys 0..9: the direction or FIRE bit that 2, 4, 5, 6, 8 also set
	private static final int[] DIGIT_ACTIONS = { 0, 0, 1, 0, 2, 16, 4, 0, 8, 0 };

	// keys held now and the edges since the last frame (written by the event thread)
	private static int keysDown, pendingPressed, pendingReleased;

	// the keys of this frame
	private static int held, pressed, released;

	static {
		canvas = new ScreenCanvas();
		// Full screen mode is set before the size is read, so the size covers the whole screen.
		canvas.setFullScreenMode(true);
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		screenRect = new Rect(0, 0, screenWidth, screenHeight);
	}

	// the flag is not read (GameScreen passes false)
	public Display(boolean flag) {
	}

	// one frame: latch the keys, update the game (unless paused), paint it
	public static void tick() {
		// Keys are latched before the update, so one frame sees one set of keys.
		latchKeys();
		if (!paused)
			GameScreen.instance.onMenuCommandTick();
		canvas.repaint();
		// Waits for the paint, so painting never overlaps the next tick.
		canvas.serviceRepaints();
	}

	public static void repaint() {
		canvas.repaint();
	}

	// a design-pixel distance (176 px wide screen) in screen pixels
	public static int scale(int px) {
		// For example, on a 240 px screen, scale(10) = 2400 / 176 = 13.
		return px * screenWidth / 176;
	}

	// some key of mask is held now
	public static boolean isKeyHeld(int mask) {
		return (held & mask) != 0;
	}

	// some key of mask went down this frame
	public static boolean isKeyPressed(int mask) {
		return (pressed & mask) != 0;
	}

	// some key of mask went up this frame
	public static boolean isKeyReleased(int mask) {
		return (released & mask) != 0;
	}

	// forget this frame's key edges, so that the key that changed the scene does not act again
	public static void clearKeys() {
		pressed = 0;
		released = 0;
	}

	/**
	 * synchronized with keyEvent, which runs on the event thread.
	 */
	private static synchronized void latchKeys() {
		pressed = pendingPressed;
		released = pendingReleased;
		// A key pressed and released within one frame still counts as held for that frame.
		held = keysDown | pendingPressed;
		pendingPressed = 0;
		pendingReleased = 0;
	}

	// a key event from the canvas: bits 1 up, 2 left, 4 right, 8 down, 16 fire, 32 << n digit n,
	// 32768 left soft, 65536 right soft, 131072 *, 262144 #
	static synchronized void keyEvent(int keyCode, boolean down) {
		int bits = 0;
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
			bits = 32 << (keyCode - Canvas.KEY_NUM0) | DIGIT_ACTIONS[keyCode - Canvas.KEY_NUM0];
		else if (keyCode == -6)
			bits = 32768;
		else if (keyCode == -7)
			bits = 65536;
		else if (keyCode == Canvas.KEY_STAR)
			bits = 131072;
		else if (keyCode == Canvas.KEY_POUND)
			bits = 262144;
		else {
			// Digits never reach getGameAction, so 2, 4, 5, 6 and 8 are mapped once, through
			// DIGIT_ACTIONS.
			switch (canvas.getGameAction(keyCode)) {
			case Canvas.UP:
				bits = 1;
				break;
			case Canvas.LEFT:
				bits = 2;
				break;
			case Canvas.RIGHT:
				bits = 4;
				break;
			case Canvas.DOWN:
				bits = 8;
				break;
			case Canvas.FIRE:
				bits = 16;
				break;
			}
		}
		if (down) {
			keysDown |= bits;
			pendingPressed |= bits;
		} else {
			keysDown &= ~bits;
			pendingReleased |= bits;
		}
	}

	public void paint(Graphics g) {
		paintScreen(g);
	}

	public void paintScreen(Graphics g) {
	}

	public void onMenuCommandTick() {
		handleInput();
	}

	public void handleInput() {
	}

	private static final class ScreenCanvas extends Canvas {

		protected void paint(Graphics g) {
			GameScreen.instance.paint(g);
		}

		protected void keyPressed(int keyCode) {
			keyEvent(keyCode, true);
		}

		protected void keyReleased(int keyCode) {
			keyEvent(keyCode, false);
		}

		protected void hideNotify() {
			// Pauses the updates; tick still paints.
			paused = true;
		}

		protected void showNotify() {
			paused = false;
		}
	}
}
