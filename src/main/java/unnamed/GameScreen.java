/*
 * Base screen that keeps a stack of scenes plus one current scene in static fields, and lets
 * subclasses react when a scene is entered, when a soft key is pressed and when the stack empties.
 * pushScene passes a scene through nextScene to activateScene, which makes it current and appends
 * it; goBack removes the current scene and resumes the new top. showMenu pushes a fresh Menu whose
 * two soft keys close it and fire commands through onMenuCommand. Each frame handleInput counts
 * down pending timers, routes keys, then ticks the scene; paintScreen draws the scene, or a colour
 * fill and the centred background when no scene is current.
 */
package unnamed;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends Display implements Listener {

	/**
	 * Set by the constructor; updateTimers fires expired timers through it, so a screen must be
	 * built before any timer expires.
	 */
	public static GameScreen instance;

	public Image background = null;

	public int backgroundColor = 0xffffffff;

	public static Scene currentScene;

	public static Scene nextScene;

	public Vector sceneStack;

	/**
	 * Bit 1 lets key mask 65536 pop the current scene in handleInput; activateScene clears every
	 * bit on each scene switch.
	 */
	public int flags = 0;

	/**
	 * Set to the inverse of showMenu's fade argument and passed as goBack's argument when a menu
	 * key closes the menu.
	 */
	private boolean allowBack = false;

	public int menuOffset = 16;

	public static Menu menu = new Menu();

	public static int menuMode = 1;

	/**
	 * Command sent to onMenuCommand when mask 65536 is pressed in a menu; -1 leaves the menu open
	 * on that key.
	 */
	public static int menuCommand = 2;

	/**
	 * Command sent to onMenuCommand when mask 32784 is pressed in a menu.
	 */
	public static int confirmCommand = 2;

	public static Font smallFont;

	public static Font menuFont;

	public static Font textFont;

	public static ImageStrip iconSet;

	/**
	 * Each entry is an int[] of {command, remaining time}; updateTimers subtracts the frame delta
	 * and fires the command once the time reaches zero or less.
	 */
	private static Vector pendingTimers = new Vector();

	public static WrapperWidget softKeyLeftAction = new WrapperWidget(true);

	public static WrapperWidget softKeyRightAction = new WrapperWidget(true);

	/**
	 * When set, the next showMenu derives the item height from the menu font once and then clears
	 * the flag.
	 */
	public boolean needsLayout = false;

	/**
	 * While set, handleInput still advances timers but ignores keys and does not tick the scene.
	 */
	public static boolean inputLocked;

	private static Rect textRect;

	static {
		inputLocked = false;
		textRect = new Rect(0, 0, 0, 0);
	}

	public abstract void onStackEmpty();

	public abstract void onSceneEnter(Scene scene);

	public abstract void onSceneInput(Scene scene, WrapperWidget action);

	public GameScreen() {
		super(false);
		instance = this;
		sceneStack = new Vector();
	}

	public final void setBackground(String resource) {
		background = ResourceArchive.loadImage(resource);
		if (background != null)
			repaint();
	}

	/**
	 * The stack is emptied first, so the scene becomes its only entry; the old current scene still
	 * gets onLeave inside activateScene.
	 */
	public final void replaceScene(Scene scene) {
		sceneStack.setSize(0);
		pushScene(scene, false);
	}

	/**
	 * Drops only the top entry without changing currentScene or calling onLeave; on an empty stack
	 * Vector throws.
	 */
	public final void popScene() {
		sceneStack.removeElementAt(sceneStack.size() - 1);
	}

	public final void pushScene(Scene scene, boolean animate) {
		nextScene = scene;
		activateScene();
	}

	public final void goBack(boolean animate) {
		popAndResume();
	}

	/**
	 * Removes the first stack entry equal to the current scene, then resumes the new top with
	 * onSceneEnter followed by reset. When nothing is left, currentScene becomes null and
	 * onStackEmpty runs. Returns whether a scene is current afterwards.
	 */
	private boolean popAndResume() {
		clearKeys();
		if (currentScene != null) {
			currentScene.onLeave();
			sceneStack.removeElement(currentScene);
			if (sceneStack.size() > 0) {
				currentScene = (Scene) sceneStack.elementAt(sceneStack
						.size() - 1);
				onSceneEnter(currentScene);
				currentScene.reset();
			} else {
				currentScene = null;
			}
		}
		if (currentScene == null)
			onStackEmpty();
		if (currentScene != null)
			return true;
		else
			return false;
	}

	private void activateScene() {
		if (currentScene != null)
			currentScene.onLeave();
		currentScene = nextScene;
		// The same scene can be stacked twice; popAndResume removes only its first occurrence.
		sceneStack.addElement(nextScene);
		// Scenes without their own listener send soft-key input to this screen.
		if (currentScene.listener == null)
			currentScene.listener = this;
		flags = 0;
		// The splash scene becomes current without the onSceneEnter callback.
		if (nextScene != GameApp.splashScene)
			onSceneEnter(nextScene);
		clearKeys();
		currentScene.reset();
	}

	public final void showMenu(String content, int leftMode, int rightMode,
			boolean fade) {
		confirmCommand = leftMode;
		menuCommand = rightMode;
		allowBack = !fade;
		menu = new Menu();
		if (needsLayout) {
			menu.itemHeight = menuFont.height() - 2;
			needsLayout = false;
		}
		menu.align = 3;
		menu.bounds.y = 0;
		// The menu spans from the top down to menuOffset above the bottom, e.g. 320 - 16 = 304
		// pixels on a 320-pixel screen.
		menu.bounds.height = (short) (Display.screenHeight - menuOffset);
		menu.setText(menuFont, content);
		pushScene(menu, !fade);
	}

	public void onMenuCommand(int mode) {
	}

	/**
	 * Centres text and an icon vertically in the band from y of the given height; anchor 0 puts
	 * the text after a left margin with the icon centred in that margin, and any other anchor
	 * mirrors this on the right. offset is a 16.16 fraction of the text width by which the text is
	 * shifted, while textRect stays at the unshifted place.
	 */
	public final void drawAlignedText(Graphics g, int anchor, String text,
			int y, int height, int offset, int icon) {
		int textY = y + (height - textFont.height()) / 2;
		int iconY = y + (height - (iconSet.frameHeight(icon))) / 2;
		// Clamped so neither text nor icon starts lower than one text or icon height above the
		// screen bottom.
		textY = Fixed.min(textY, Display.screenHeight - textFont.height());
		iconY = Fixed.min(iconY, Display.screenHeight
				- (iconSet.frameHeight(icon)));
		// The margin is the width of icon frame 4 plus a scaled 4 pixels, whichever icon is drawn.
		int margin = iconSet.frameWidth(4) + Display.scale(4);

		textRect.width = textFont.stringWidth(text);
		textRect.height = textFont.height();
		textRect.y = (short) textY;
		int tw = textRect.width;

		if (anchor == 0) {
			// Rounds toward zero; a plain shift by 16 would round negative products down. For
			// example tw = 100 and offset = 0x8000 give dx = 50.
			int dx = tw * offset < 0 ? -(-(tw * offset) >> 16)
					: (tw * offset) >> 16;
			textRect.x = (short) margin;
			textFont.drawText(g, text, margin - dx, textY, textRect);
			short alignOffset = iconSet.frameWidth(icon);
			iconSet.paintFrame(g, icon, (margin - alignOffset) / 2, iconY);
		} else {
			textRect.x = (short) (Display.screenWidth - tw - margin);
			int dx = (tw * offset) < 0 ? -(-(tw * offset) >> 16)
					: (tw * offset) >> 16;

			textFont.drawText(g, text, Display.screenWidth - tw - margin + dx,
					textY, textRect);
			short alignOffset = iconSet.frameWidth(icon);
			iconSet.paintFrame(g, icon, Display.screenWidth - margin
					+ (margin - alignOffset) / 2, iconY);
		}
	}

	public void paintScreen(Graphics g) {
		if (currentScene == null) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
		}

		if (currentScene != null) {
			currentScene.paint(g);
		} else if (background != null) {
			g.drawImage(background, (Display.screenWidth - background
					.getWidth()) / 2, (Display.screenHeight - background
					.getHeight()) / 2, 20);
		}
	}

	public void handleInput() {
		if (!Display.paused) {
			updateTimers();

			if (inputLocked)
				return;

			// In a menu the menu is popped before the command fires, so a command that pushes a
			// scene lands above whatever the menu covered.
			if (currentScene == menu) {
				if (isKeyPressed(32784)) {
					goBack(allowBack);
					onMenuCommand(confirmCommand);
					return;
				} else if (isKeyPressed(65536)) {
					if (menuCommand == -1)
						return;
					goBack(allowBack);
					onMenuCommand(menuCommand);
					return;
				}
			} else {
				// With flag bit 1 set, mask 65536 pops the scene and skips this frame's listener
				// calls and tick.
				if ((flags & 1) != 0 && isKeyPressed(65536)) {
					goBack(true);
					return;
				}

				// Both masks may fire in one frame; currentScene is checked before each step
				// because a listener call can leave the stack empty.
				if (currentScene != null && isKeyPressed(32768))
					currentScene.listener.onSceneInput(currentScene,
							softKeyLeftAction);
				if (currentScene != null && isKeyPressed(65536))
					currentScene.listener.onSceneInput(currentScene,
							softKeyRightAction);

				if (currentScene != null)
					currentScene.tick();
			}
		}
	}

	/**
	 * The index steps back after a removal so the entry shifted into slot i is still counted down
	 * this frame.
	 */
	public final static void updateTimers() {
		for (int i = 0; i < pendingTimers.size(); i++) {
			int[] timer = (int[]) pendingTimers.elementAt(i);
			timer[1] -= Application.frameDelta;
			if (timer[1] <= 0) {
				instance.onMenuCommand(timer[0]);
				pendingTimers.removeElementAt(i);
				i--;
			}
		}
	}

}
