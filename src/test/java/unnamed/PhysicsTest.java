/*
 * Sets up a full 15-red frame before each test and plays shots through Board.shoot and repeated
 * simulateStep calls, placing balls in table units converted to 16.16. The tests check the rack's
 * layout, a straight pot, a cushion rebound and the spread from the break-off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// shots played through Board's own simulation (Physics, TableLayout, Fixed, Vec)
public class PhysicsTest {
	private Board board;

	private static int fx(double v) {
		// Rounds to the nearest 16.16 value: 0.6 becomes 39322.
		return (int) Math.round(v * 65536);
	}

	@Before
	public void setUpFrame() {
		board = new Board();
		Board.gameMode = 0;
		ShotInfo.gameType = 2; // full frame, 15 reds
		board.applyGameType();
		board.resetBalls();
	}

	private int play(int[] dir, int power) {
		board.shoot(dir, power, 0, 0);
		int steps = 0;
		// At least one step runs; 3276 is about 0.05 in 16.16, and 3000 steps is the cap before
		// the stop assertion.
		do {
			board.simulateStep(3276);
		} while (Board.movingMask != 0 && ++steps < 3000);
		assertTrue("balls stop", Board.movingMask == 0);
		return steps;
	}

	private static void place(int ball, double x, double y) {
		Board.ballPos[ball][0] = fx(x);
		Board.ballPos[ball][1] = fx(y);
		Board.onTableMask |= 1 << ball;
	}

	@Test
	public void rackIsBehindThePinkSpot() {
		int pinkY = Board.ballPos[5][1];
		// pink spot: midway between the centre spot and the top cushion face
		assertEquals(-TableLayout.TOP_EDGE / 2, pinkY);
		assertTrue(pinkY > fx(35) && pinkY < fx(37));
		// Reds are balls 7 to 21; each must lie between the pink and the black with a line width
		// to spare.
		for (int i = 7; i < 22; i++) {
			assertTrue("red " + i + " behind the pink", Board.ballPos[i][1] > pinkY + TableLayout.LINE_WIDTH);
			assertTrue("red " + i + " before the black", Board.ballPos[i][1] < Board.ballPos[6][1] - TableLayout.LINE_WIDTH);
		}
	}

	@Test
	public void straightShotPotsTheRedInTheMiddlePocket() {
		Board.onTableMask = 0;
		place(0, 10, 0);
		place(7, 25, 0);
		// Half power along +x from x = 10 meets the red at x = 25 head on, and only the red goes
		// down.
		play(new int[] { 65536, 0 }, 32768);
		assertEquals(7, Board.contactBall);
		assertEquals(1 << 7, Board.collisionMask);
		assertEquals(1, Board.onTableMask); // the red is down, the cue ball stays
		assertEquals(3, TableLayout.zoneOf(Board.ballPos[7])); // +x middle pocket
		int score = Board.scores[Board.activePlayer];
		board.applyScore();
		assertEquals(score + 1, Board.scores[Board.activePlayer]);
	}

	@Test
	public void cueBallComesOffTheCushionMirrored() {
		Board.onTableMask = 0;
		place(0, 0, 0);
		board.shoot(new int[] { fx(-0.6), fx(0.8) }, fx(0.3), 0, 0);
		int[] vel = Board.ballVel[0];
		int steps = 0;
		// Steps until the x velocity turns positive, which marks the bounce off the -x cushion, or
		// until 200 steps pass.
		while (vel[0] <= 0 && ++steps < 200)
			board.simulateStep(3276);
		// it left the x- cushion still running up the table, at the same angle
		assertTrue(Board.ballPos[0][0] < fx(-34));
		assertTrue(vel[0] > 0 && vel[1] > 0);
		// The shot left at |x/y| = 0.6/0.8 = 0.75, so a mirrored rebound keeps that ratio with x
		// flipped.
		assertEquals(0.75, (double) vel[0] / vel[1], 0.03);
		steps = 0;
		while (Board.movingMask != 0 && ++steps < 3000)
			board.simulateStep(3276);
		assertTrue(Board.ballPos[0][1] > fx(50));
		assertEquals(1, Board.onTableMask);
	}

	@Test
	public void breakOffScattersTheReds() {
		int[][] before = new int[22][2];
		for (int i = 0; i < 22; i++) {
			before[i][0] = Board.ballPos[i][0];
			before[i][1] = Board.ballPos[i][1];
		}
		int[] dir = new int[2];
		// Aims the cue ball straight at red 21, at full power.
		Vec.sub(dir, Board.ballPos[21], Board.ballPos[0]);
		Vec.normalize(dir, dir);
		play(dir, 65536);
		assertTrue(Board.contactBall >= 7);
		int moved = 0;
		for (int i = 7; i < 22; i++) {
			if (Vec.distance(before[i], Board.ballPos[i]) > fx(2))
				moved++;
		}
		assertTrue("reds scattered: " + moved, moved >= 8);
	}
}
