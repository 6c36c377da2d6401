package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameSceneTest {

	// the cue the player turns toward a ball is shot (Board.shootAtAngle) toward that ball
	@Test
	public void aimAngleShootsTowardTheTarget() {
		int[] from = { 393216, -2949120 };
		int[][] targets = { { 393216, 0 }, { 2293760, -2949120 }, { -1966080, 1310720 }, { 983040, -4259840 } };
		for (int i = 0; i < targets.length; i++) {
			int[] to = targets[i];
			int angle = GameScene.angleTo(from, to);
			int[] dir = { to[0] - from[0], to[1] - from[1] };
			Vec.normalize(dir, dir);
			// The tolerance of 1300 out of 65536 is about 2% of a unit vector.
			assertEquals(dir[0], -Fixed.sin(angle), 1300);
			assertEquals(dir[1], Fixed.sin(angle + 4194304), 1300);
		}
	}

	// ball in hand: the cue ball is kept inside the D, on or behind the baulk line
	@Test
	public void ballInHandStaysInTheD() {
		int[] centre = Board.spawnOffsets[3];
		int radius = Board.spawnOffsets[1][0];
		// This starts three radii to the side of the D's centre and one radius up, well outside
		// the D.
		int[] pos = { centre[0] + 3 * radius, centre[1] - radius, TableLayout.HALF_LINE_WIDTH };
		GameScene.clampToD(pos);
		// The allowance of 256 covers rounding.
		assertTrue(Vec.distance(pos, centre) <= radius + 256);
		assertTrue(pos[0] > 0 && pos[1] < centre[1]);
		// Below the baulk line: y is pulled back onto the line, and x, already inside the D, is
		// kept.
		pos[0] = 65536;
		pos[1] = centre[1] + radius;
		GameScene.clampToD(pos);
		assertEquals(centre[1], pos[1]);
		assertEquals(65536, pos[0]);
	}
}
