/*
 * Saves a quick match to a game slot and reloads it over a different match. It checks that
 * difficulty, reds, frames, scores, turn, balls and positions all come back, and that other slots
 * stay empty. The phone is booted once with a RecordStore kept in memory.
 */
package unnamed;

import static org.junit.Assert.*;

import com.slg.j2me.game.GameApp;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

// what GameApp keeps in the RecordStore: a match left for the menu, per game slot
public class GameAppTest {

	// the phone, with a RecordStore in memory
	@BeforeClass
	public static void phone() throws Exception {
		HeadlessPhone.boot();
		// Besides the in-memory record store, the emulator answers with null or false and grants
		// permission checks with 1.
		final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() {
				return rms;
			}

			public Launcher getLauncher() {
				return null;
			}

			public String getAppProperty(String key) {
				return null;
			}

			public InputStream getResourceAsStream(String name) {
				return null;
			}

			public void notifyDestroyed(MIDletContext context) {
			}

			public void destroyMIDletContext(MIDletContext context) {
			}

			public int checkPermission(String permission) {
				return 1;
			}

			public boolean platformRequest(String url) {
				return false;
			}
		});
	}

	private static void startMatch(int reds, int difficulty, int bestOf) {
		Board.cpuMode = 1;
		Board.gameMode = 0;
		Board.difficulty = difficulty;
		ShotInfo.gameType = reds;
		ShotInfo.resetGame();
		ShotInfo.setFramesToWin(bestOf);
	}

	@Test
	public void aQuickMatchLeftForTheMenuComesBackWithItsScoresInItsOwnSlot() {
		// Clears slot 1 first so a save left by an earlier run cannot pass the checks.
		GameApp.deleteSavedGame(1);
		startMatch(1, 2, 3);
		ShotInfo.framesWon[0] = 1;
		Board.scores[0] = 25;
		Board.scores[1] = 9;
		Board.activePlayer = 1;
		Board.colourTurn = true;
		// Ball 8 is taken off the table so the restored mask differs from a full rack.
		Board.onTableMask &= ~(1 << 8);
		Board.ballPos[0][0] = 5 << 16;
		int mask = Board.onTableMask;
		GameApp.saveGame(1);
		assertTrue(GameApp.hasSavedGame(1));
		assertFalse(GameApp.hasSavedGame(2));

		// A second match with other settings overwrites the statics, so the asserts below pass
		// only if loading restores them.
		startMatch(0, 0, 1);
		Board.scores[0] = 0;
		GameApp.loadSavedGame(1);
		assertEquals(2, Board.difficulty);
		assertEquals(1, ShotInfo.gameType);
		// gameType 1 is the ten-red game: 10 reds, 6 colours and the cue ball give 17.
		assertEquals(17, Board.ballCount);
		assertEquals(3, ShotInfo.bestOf);
		assertEquals(1, ShotInfo.framesWon[0]);
		assertEquals(0, ShotInfo.framesWon[1]);
		assertEquals(25, Board.scores[0]);
		assertEquals(9, Board.scores[1]);
		assertEquals(1, Board.activePlayer);
		assertTrue(Board.colourTurn);
		assertEquals(mask, Board.onTableMask);
		assertEquals(5 << 16, Board.ballPos[0][0]);
		assertTrue(ShotInfo.canSave());

		GameApp.deleteSavedGame(1);
		assertFalse(GameApp.hasSavedGame(1));
	}
}
