/*
 * Drives the board from frame to frame. update holds notice states for a minimum time, feeds
 * queued state requests to the board in order, falls back to default transitions, and starts the
 * computer's shot once it has waited. endFrame tallies frames, match points and statistics and
 * decides the match, and resetGame clears all of that for a new match.
 */
package unnamed;

/**
 * The game's own flow (static): the state requests Board makes, turns, frames and the match, the shot that was
 * played, and the statistics tables (0 = this game, 1 = this session, 2 = lifetime).
 * Counters: 0 shots, 1 shots with a pot, 2 seconds at the table, 3 frames played, 4 frames won, 5 matches won,
 * 6 highest break (player 1 only).
 */
public final class ShotInfo {
	public static GameScene gameScene;
	public static boolean needsRedraw = true;
	public static int[] cueVector = new int[2];
	public static int cuePower = 0;
	public static int cueSpinX = 0;
	public static int cueSpinY = 0;
	public static int gameType = 0;
	public static byte[] lastShotState;
	public static boolean manualAim = false;
	public static boolean demoMode = false;
	public static int nextStateIndex = 1;
	public static boolean timedOut = false;
	public static boolean hintsOn = false;
	public static boolean menuShowing = false;
	public static int[][] scores = new int[3][7];
	public static int bestOf = 1;
	public static int[] framesWon = new int[2];
	public static int matchWinner = -1;
	public static int bestBreak = 0;
	public static int[] matchPoints = new int[2];
	public static int[] matchShots = new int[2];
	/**
	 * Fixed queue of up to eight pending states; requestState drops any further request once it is
	 * full.
	 */
	private static int[] requests = new int[8];
	private static int requestCount = 0;
	public static Board board = new Board();

	public static final void requestState(int state) {
		if (requestCount < requests.length)
			requests[requestCount++] = state;
	}

	public static final void update() {
		if (menuShowing)
			return;
		int state = board.state;
		// States 6, 15 and 17 are notices that must stay up a while: 98304 ticks, or double that
		// when the frame is over and nothing is queued.
		boolean notice = state == 6 || state == 15 || state == 17;
		if (notice && board.stateTicks < (Board.gameOver && requestCount == 0 ? 196608 : 98304))
			return;
		if (requestCount > 0) {
			int next = requests[0];
			// Shifts the rest of the queue down one place, so requests are taken first in, first
			// out.
			System.arraycopy(requests, 1, requests, 0, --requestCount);
			enterState(next);
		} else if (state == 0 || state == 21) {
			enterState(1);
		} else if (notice) {
			// Once the notice has been held: mid-frame, state 15 moves to nextStateIndex and the
			// others to 1. A finished frame with no match winner resets the board for the next
			// frame, and a decided match goes to state 12.
			if (!Board.gameOver)
				enterState(state == 15 ? nextStateIndex : 1);
			else if (matchWinner == -1)
				board.reset();
			else
				board.changeState(12);
		} else if (state == 1 && Board.aiControlled && board.stateTicks >= 32768) {
			board.takeAiShot();
		}
	}

	private static void enterState(int state) {
		// a tied frame: the black goes back on its spot and the next player has the cue ball in hand
		if (state == 1 && Board.tieBreakFlag && (Board.onTableMask & 64) == 0) {
			board.placeCueBall();
			board.respawnBall(6);
			Board.repositioningFlag = true;
		}
		board.changeState(state);
	}

	public static final void onStateChanged(int state) {
		needsRedraw = true;
		if (state == 5)
			matchShots[Board.activePlayer]++;
	}

	public static final void endFrame(int winner) {
		// Only the first call in a frame counts; later calls return while gameOver is set.
		if (Board.gameOver)
			return;
		Board.gameOver = true;
		framesWon[winner]++;
		matchPoints[0] += Board.scores[0];
		matchPoints[1] += Board.scores[1];
		addCounter(0, 3, 1);
		if (winner == 0)
			addCounter(0, 4, 1);
		// A majority of bestOf decides the match: with bestOf 3, two frames give 4 > 3 and win,
		// while one frame gives 2 > 3, which fails.
		if (framesWon[winner] * 2 > bestOf) {
			matchWinner = winner;
			if (winner == 0)
				addCounter(0, 5, 1);
			for (int p = 0; p < 2 && GameMidlet.instance != null; p++) {
				// Scores are recorded for both players when cpuMode is 0, only for player 0 when
				// it is 1, and for nobody otherwise.
				if (Board.cpuMode == 0 || Board.cpuMode == 1 && p == 0)
					GameMidlet.instance.recordScore(NameEntryScreen.playerNames[p], matchPoints[p], matchShots[p]);
			}
		}
		if (gameScene != null)
			gameScene.announceResult(winner);
	}

	public static final void resetGame() {
		framesWon[0] = framesWon[1] = 0;
		matchPoints[0] = matchPoints[1] = 0;
		matchShots[0] = matchShots[1] = 0;
		matchWinner = -1;
		bestBreak = 0;
		requestCount = 0;
		menuShowing = false;
		board.breakingPlayer = 1;
		board.reset();
	}

	public static final void setFramesToWin(int frames) {
		bestOf = frames;
	}

	public static final void setGameType(int type) {
		gameType = type;
	}

	public static final String setupLabel(int group, int i) {
		if (group != 0)
			return "";
		// Index 0 gives "6 REDS", 1 gives "10 REDS" and any other value gives "15 REDS".
		return (i == 0 ? "6" : i == 1 ? "10" : "15") + " REDS";
	}

	public static final boolean canSave() {
		return matchWinner == -1;
	}

	public static final void showResult(int type, int player) {
		needsRedraw = true;
	}

	public static final void updateFrameScores() {
		needsRedraw = true;
	}

	public static final void updateBestBreak(int points) {
		if (points > bestBreak)
			bestBreak = points;
	}

	public static final boolean hasPendingMessage() {
		return false;
	}

	public static final boolean isDemoDone() {
		return !demoMode;
	}

	public static final void resetStrengthTimer() {
		needsRedraw = true;
	}

	public static final void clearScores(int table) {
		for (int i = 0; i < scores[table].length; i++)
			scores[table][i] = 0;
	}

	public static final void addCounter(int table, int index, int amount) {
		// Applies to the given table and every later one: table 0 updates the game, session and
		// lifetime rows, and table 2 only the lifetime row.
		for (int t = table; t < 3; t++)
			scores[t][index] += amount;
	}

	public static final void maxCounter(int table, int index, int value) {
		for (int t = table; t < 3; t++)
			scores[t][index] = Fixed.max(scores[t][index], value);
	}
}
