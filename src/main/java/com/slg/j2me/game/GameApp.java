package com.slg.j2me.game;

import com.slg.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import unnamed.Board;
import unnamed.Display;
import unnamed.GameMidlet;
import unnamed.GameScene;
import unnamed.GameScreen;
import unnamed.Scene;
import unnamed.ItemPage;
import unnamed.RivalSelectScreen;
import unnamed.ShotInfo;

/**
 * The MIDlet (MIDlet-1): starts the game, runs the frame loop, moves between
 * the title (state 0), the menus (1) and the game (2), and keeps the settings
 * and the games in progress in the RecordStore.
 */
public class GameApp extends Application implements Runnable {

	public static int state = 0;

	public static Scene splashScene;

	public static GameScene gameScene;

	public static GameMidlet game;

	private static Thread loop;

	protected void startApp() {
		// startApp runs again on resume after pauseApp. The game already exists, so this only
		// unpauses; going on would build a second game and start a second frame loop.
		if (game != null) {
			Display.paused = false;
			return;
		}
		game = new GameMidlet();
		javax.microedition.lcdui.Display.getDisplay(this).setCurrent(Display.canvas);
		game.initResources();
		loadSettings();
		gameScene = new GameScene();
		ShotInfo.gameScene = gameScene;
		state = 0;
		game.showTitle();
		// Must be true before the thread starts, or run() would fall out of its loop at once.
		running = true;
		loop = new Thread(this);
		loop.start();
	}

	protected void pauseApp() {
		Display.paused = true;
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		if (game != null)
			saveSettings();
	}

	/** The frame loop: measure the frame, tick and paint it, about 25 frames a second. */
	public void run() {
		refresh();
		while (running) {
			long start = System.currentTimeMillis();
			tickClock();
			// Catching Throwable keeps the loop alive after one failing frame.
			try {
				Display.tick();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			// Each frame is given 40 ms (25 a second). A 30 ms frame sleeps 10 ms. A frame of 35
			// ms or more still sleeps 5 ms, which leaves time for the key event thread.
			long wait = 40 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException ex) {
			}
		}
	}

	public static void setState(int newState) {
		int oldState = state;
		state = newState;
		if (newState == 2) {
			// Settings are saved and resources released only when entering the game from another
			// state. Setting state 2 again only brings the game scene back.
			if (oldState != 2) {
				saveSettings();
				game.releaseResources();
			}
			if (GameScreen.currentScene != gameScene)
				game.replaceScene(gameScene);
			GameScreen.menuMode &= ~4;
		} else if (newState == 1) {
			game.restoreResources();
		} else {
			game.showTitle();
		}
	}

	/** To the main menu, from the title or from the game (which is kept for "continue"; if it cannot be kept, asks first). */
	public static void enterMenu() {
		if (state == 2) {
			// A game that could be kept but failed to save is not unloaded; the player is asked
			// first.
			if (ShotInfo.canSave() && GameMidlet.selectedGame >= 0 && !saveGame(GameMidlet.selectedGame)) {
				setState(1);
				game.showMenu("THE GAME COULD NOT BE SAVED. QUIT ANYWAY?", 19, 24, false);
				return;
			}
			gameScene.unload();
		}
		setState(1);
		game.onStackEmpty();
	}

	public static void openMenu(ItemPage page) {
		setState(1);
		game.replaceScene(page);
	}

	/** The match is over: its save is gone, the records are kept. */
	public static void endGame() {
		gameScene.unload();
		deleteSavedGame(GameMidlet.selectedGame);
		saveSettings();
	}

	public static void saveSettings() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		game.writeState(new DataOutputStream(bytes));
		writeRecord("settings", bytes.toByteArray());
	}

	public static void loadSettings() {
		byte[] data = readRecord("settings");
		if (data == null)
			return;
		try {
			game.readState(new DataInputStream(new ByteArrayInputStream(data)));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Keeps the board and the match settings of the game in progress in the slot's store; false if it could not. */
	public static boolean saveGame(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(Board.cpuMode);
			out.writeInt(Board.gameMode);
			out.writeInt(Board.difficulty);
			out.writeInt(Board.timeLimitSetting);
			out.writeInt(Board.aiLevel);
			out.writeInt(Board.playerPortrait);
			out.writeInt(ShotInfo.gameType);
			out.writeInt(ShotInfo.bestOf);
			out.writeInt(ShotInfo.framesWon[0]);
			out.writeInt(ShotInfo.framesWon[1]);
			out.write(ShotInfo.board.serialize());
			return writeRecord("game" + slot, bytes.toByteArray());
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public static boolean hasSavedGame(int slot) {
		return readRecord("game" + slot) != null;
	}

	/** Sets up the saved match and puts its board back as it was left. */
	public static void loadSavedGame(int slot) {
		byte[] data = readRecord("game" + slot);
		if (data == null)
			return;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			Board.cpuMode = in.readInt();
			Board.gameMode = in.readInt();
			Board.difficulty = in.readInt();
			Board.timeLimitSetting = in.readInt();
			Board.setAiLevel(in.readInt());
			Board.playerPortrait = in.readInt();
			ShotInfo.gameType = in.readInt();
			int bestOf = in.readInt();
			int won0 = in.readInt();
			int won1 = in.readInt();
			// The frames won are held in locals and put back last, after the match has been set up
			// again.
			ShotInfo.resetGame();
			ShotInfo.setGameType(ShotInfo.gameType);
			ShotInfo.setFramesToWin(bestOf);
			ShotInfo.framesWon[0] = won0;
			ShotInfo.framesWon[1] = won1;
			RivalSelectScreen.updatePortraits();
			// The board takes every byte left in the record.
			byte[] board = new byte[in.available()];
			in.readFully(board);
			ShotInfo.board.deserialize(board);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void deleteSavedGame(int slot) {
		try {
			// Deleting a slot that has no store throws; that is ignored.
			RecordStore.deleteRecordStore("game" + slot);
		} catch (Exception ex) {
		}
	}

	/**
	 * Each name is its own store holding one record. The first write adds it as id 1; later writes
	 * replace record 1.
	 */
	private static boolean writeRecord(String name, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	private static byte[] readRecord(String name) {
		try {
			// A missing store throws and gives null, so null means no store or an empty one.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception ex) {
			return null;
		}
	}
}
