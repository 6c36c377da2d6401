/*
 * Builds a quick match against the computer with a fixed random seed so the AI's choices repeat.
 * It strips the table to the cue ball, places balls in whole table units, and steps the physics
 * until every ball stops.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// the computer opponent (AiPlayer) plans and plays its shots on a set-up quick-match table
public class AiTest {
	private static final int IN = 65536;

	// a quick match as the game sets it up, then the table cleared but for the cue ball
	private static Board table() {
		Board.cpuMode = 1;
		Board.gameMode = 0;
		ShotInfo.gameType = 0;
		Board board = new Board();
		Board.random.setSeed(7);
		Board.setAiLevel(0);
		board.reset();
		Board.firstTurnFlag = false;
		Board.repositioningFlag = false;
		// Only bit 0, the cue ball, stays on the table; place adds the rest.
		Board.onTableMask = 1;
		return board;
	}

	private static void place(int ball, int x, int y) {
		Board.ballPos[ball][0] = x * IN;
		Board.ballPos[ball][1] = y * IN;
		Board.onTableMask |= 1 << ball;
	}

	private static void play(Board board) {
		board.takeAiShot();
		// At most 2000 steps of 3276 each; the assertion after the loop fails if balls are still
		// moving.
		for (int steps = 0; Board.movingMask != 0 && steps < 2000; steps++)
			board.simulateStep(3276);
		assertEquals(0, Board.movingMask);
	}

	@Test
	public void potsAnOpenRedIntoTheNearPocket() {
		Board board = table();
		place(0, 14, 44);
		place(7, 28, 62);
		Board.aiPlayer.plan(Board.onTableMask);
		assertTrue(Board.aiPlayer.hasShot());
		ShotPlan plan = Board.aiPlayer.bestShot();
		assertEquals(7, plan.ball);
		assertEquals(1, plan.pocket);
		assertFalse(plan.isSafety());
		play(board);
		assertEquals("red potted", 0, Board.onTableMask & 1 << 7);
		assertEquals("cue ball still on the table", 1, Board.onTableMask & 1);
	}

	@Test
	public void playsASafetyOntoTheRedWhenNoPotIsOn() {
		Board board = table();
		place(0, 0, -60);
		// The red sits at the far end from the cue ball, and the plan must pick a safety rather
		// than a pot.
		place(7, 0, 69);
		Board.aiPlayer.plan(Board.onTableMask);
		assertTrue(Board.aiPlayer.hasShot());
		assertTrue(Board.aiPlayer.bestShot().isSafety());
		play(board);
		assertEquals("the red is hit first", 7, Board.contactBall);
		assertEquals("cue ball still on the table", 1, Board.onTableMask & 1);
	}
}
