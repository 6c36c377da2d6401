package unnamed;

import static org.junit.Assert.*;

import com.slg.j2me.lib.sys.Application;
import org.junit.Before;
import org.junit.Test;

// turns, frames and the match, through Board's own playTurn and the flow ShotInfo drives
public class RulesTest {
	private Board b;

	// a two-player best-of-3 match of 6 reds, as the menus start it, at the first turn of the frame
	@Before
	public void setUp() {
		Board.gameMode = 0;
		Board.cpuMode = 0;
		ShotInfo.gameType = 0;
		ShotInfo.setFramesToWin(3);
		ShotInfo.resetGame();
		b = ShotInfo.board;
		flow();
		assertEquals(1, b.state);
	}

	// the frames the game would run between two shots, each notice held long enough
	private void flow() {
		for (int i = 0; i < 3; i++) {
			// 1 << 20 ticks is past every notice hold (at most 196608), so each update moves on.
			// Three updates clear a notice and any queued requests.
			b.stateTicks = 1 << 20;
			ShotInfo.update();
		}
	}

	// a shot as the physics leaves it: the first ball hit and the balls potted
	private void shot(int contact, int potted) {
		// The physics is skipped: after shoot, the moving mask, first contact and pots are set by
		// hand.
		b.shoot(new int[] { 0, 65536 }, 0, 0, 0);
		Board.movingMask = 0;
		Board.contactBall = contact;
		Board.collisionMask = potted;
		// Potted balls leave the table, as the physics would leave them.
		Board.onTableMask &= ~potted;
		b.playTurn();
		flow();
	}

	private void endgame(int player, int score, int other) {
		// Only the cue ball (1) and the black (64) are on.
		Board.onTableMask = 1 | 64;
		Board.colourTurn = false;
		Board.activePlayer = player;
		Board.scores[player] = score;
		Board.scores[1 - player] = other;
	}

	@Test
	public void redThenColourScoresAndKeepsTheTurn() {
		// A red, then the black: 1 + 7 = 8, and the same player stays at the table.
		shot(7, 1 << 7);
		assertEquals(1, Board.scores[0]);
		assertEquals(0, Board.activePlayer);
		assertEquals(8, b.state);
		shot(6, 1 << 6);
		assertEquals(8, Board.scores[0]);
		assertEquals(0, Board.scores[1]);
		assertEquals(0, Board.activePlayer);
		assertEquals("black re-spotted while reds remain", 64, Board.onTableMask & 64);
		assertEquals("shots played", 2, ShotInfo.scores[0][0]);
		assertTrue("the lifetime row counts too", ShotInfo.scores[2][1] >= 2);
	}

	@Test
	public void missAndInOffGiveTheOpponentFourAndTheTurn() {
		// Hitting nothing gives the opponent 4. Going in-off after a red (the cue ball, mask 1, is
		// potted) also gives 4, and the cue ball comes back as ball in hand.
		shot(0, 0);
		assertEquals(4, Board.scores[1]);
		assertEquals(1, Board.activePlayer);
		assertEquals(1, b.state);
		shot(7, 1);
		assertEquals(4, Board.scores[0]);
		assertEquals(0, Board.activePlayer);
		assertTrue("ball in hand", Board.repositioningFlag);
		assertEquals(1, Board.onTableMask & 1);
	}

	// pink and black left, the frame out of reach: the player pots the pink, then lets the shot clock run out
	@Test
	public void timeFoulIsFiveAndJudgedWithoutTheLastShotsPots() {
		endgame(0, 0, 30);
		Board.onTableMask |= 32;
		// Potting the pink gives 6 against 30. The black's 7 more would make 13, which cannot
		// reach 30 or the 35 after the foul.
		shot(5, 32);
		assertEquals(6, Board.scores[0]);
		assertEquals(8, b.state);
		Board.timeLimitSetting = 0;
		// One tick of 25000 ms runs the shot clock out. The settings are put back afterwards so
		// later tests keep normal timing.
		Application.frameMillis = 25000;
		b.updateTick();
		Application.frameMillis = 0;
		Board.timeLimitSetting = 1;
		assertEquals("a time foul, at the moment the clock fires", 9, Board.shotType);
		assertEquals(35, Board.scores[1]);
		assertEquals("only the black left and out of reach: frame over", 1, ShotInfo.framesWon[1]);
	}

	@Test
	public void twoColoursReSpottedTakeDifferentSpots() {
		int[] blackSpot = Board.getSpawnPos(6);
		// A red sits on the black's spot, so the black must be re-spotted somewhere else.
		Board.ballPos[7][0] = blackSpot[0];
		Board.ballPos[7][1] = blackSpot[1];
		shot(5, 32 | 64);
		assertEquals(96, Board.onTableMask & 96);
		assertTrue(Vec.distance(Board.ballPos[5], Board.ballPos[6]) >= TableLayout.LINE_WIDTH);
	}

	@Test
	public void lastBallEndsTheFrameForTheHigherScore() {
		// 10 + 7 = 17 < 20, so player 1 takes the frame.
		endgame(0, 10, 20);
		shot(6, 64);
		assertEquals(1, ShotInfo.framesWon[1]);
		assertEquals(0, ShotInfo.framesWon[0]);
		assertEquals(-1, ShotInfo.matchWinner);
		assertFalse("the next frame has begun", Board.gameOver);
		assertEquals(0, Board.scores[1]);
		// The next frame is racked with every object ball on the table.
		assertEquals(Board.ballCount - 1, Integer.bitCount(Board.onTableMask & ~1));
	}

	@Test
	public void tiedFrameReSpotsTheBlackWithBallInHand() {
		// 3 + 7 ties at 10: the black is re-spotted and the opponent gets ball in hand. Then 10 +
		// 7 against 10 settles the frame.
		endgame(0, 3, 10);
		shot(6, 64);
		assertFalse(Board.gameOver);
		assertEquals(64, Board.onTableMask & 64);
		assertArrayEquals(Board.getSpawnPos(6), new int[] { Board.ballPos[6][0], Board.ballPos[6][1] });
		assertEquals(1, Board.activePlayer);
		assertTrue(Board.repositioningFlag);
		endgame(1, 10, 10);
		shot(6, 64);
		assertEquals(1, ShotInfo.framesWon[1]);
	}

	@Test
	public void bestOfThreeEndsWhenAPlayerHasWonTwo() {
		// The frames go 0, 1, 0. Player 0 reaches two of three (4 > 3) only after the third frame.
		int[] winners = { 0, 1, 0 };
		for (int i = 0; i < 3; i++) {
			assertEquals(-1, ShotInfo.matchWinner);
			endgame(winners[i], 20, 0);
			shot(6, 64);
		}
		assertArrayEquals(new int[] { 2, 1 }, ShotInfo.framesWon);
		assertEquals(0, ShotInfo.matchWinner);
		assertEquals(12, b.state);
		assertTrue(Board.gameOver);
	}
}
