/*
 * Holds the whole state of a cue-ball table game, mostly in static fields: per-ball position,
 * velocity, spin and direction arrays, bitmasks of which balls are on the table, moving, potted or
 * touched, plus scores, turn and rule flags. A shot starts in shoot or initBall. tickSimulation
 * then runs simulateStep in fixed time slices until no ball moves, and playTurn classifies the
 * shot with prepareShot, scores it with applyScore, respots balls and moves on through
 * changeState. traceBall and restoreSavedPositions form a what-if path that saves positions,
 * advances one ball and puts everything back; checkObstacleBehindCue uses it. serialize and
 * deserialize write and read the balls, scores and aim as a fixed sequence of ints that both sides
 * must keep in the same order.
 */
package unnamed;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Board {
	/**
	 * Bit i is set for each red, meaning each ball from index 7 up that rebuildMask found on the
	 * table; bit 0 is the cue ball and bits 1 to 6 (the constant 126 used throughout) are the
	 * colours.
	 */
	public static int redMask = 0;
	/**
	 * Set by rebuildMask to the cue bit, the red bits and the colour bits together.
	 */
	public static int allBallsMask = 0;
	/**
	 * Spot positions (x, y) for balls 0 to 6, indexed by ball number; getSpawnPos returns these in
	 * every mode except 2.
	 */
	public static final int[][] spawnOffsets = {
			{ TableLayout.SCALED_HEIGHT / 2, -TableLayout.RAIL_OFFSET_A - TableLayout.LINE_WIDTH },
			{ TableLayout.SCALED_HEIGHT, -TableLayout.RAIL_OFFSET_A }, { -TableLayout.SCALED_HEIGHT, -TableLayout.RAIL_OFFSET_A },
			{ 0, -TableLayout.RAIL_OFFSET_A }, { 0, 0 }, { 0, -TableLayout.TOP_EDGE / 2 }, { 0, TableLayout.RAIL_OFFSET_B } };
	/**
	 * Spot table that getSpawnPos returns in place of spawnOffsets when gameMode is 2.
	 */
	public static final int[][] spawnPositions = new int[7][2];
	public static int[] auxPoint = new int[2];
	/**
	 * Hint cycling state: advanceHint counts hintTimer down by the frame time and, when it runs
	 * out, steps hintIndex on and rearms 2000 ms until the last of hintCount hints; initBall
	 * zeroes all three.
	 */
	public static int hintIndex = 0;
	public static int hintCount = 0;
	public static int hintTimer = 0;
	public static RandomSource random;
	public ConstraintSolver view;
	public static AiPlayer aiPlayer;
	/**
	 * Set by changeState, which first copies the old value to previousState and zeroes stateTicks;
	 * updateTick adds the frame delta to stateTicks.
	 */
	public int state = -1;
	public int previousState = -1;
	public int stateTicks;
	/**
	 * Multiplies the frame delta in tickSimulation and divides shotLimit in getShotClockTimer, but
	 * only in state 7 while ShotInfo.demoMode is on.
	 */
	public int demoSpeed = 196608;
	/**
	 * Per-ball arrays indexed by ball number, with ball 0 the cue ball; ballPos[i][2] equal to
	 * HALF_LINE_WIDTH marks a ball lying on the cloth, and dropIntoPocket lowers it to start a
	 * drop.
	 */
	public static int[][] ballPos = new int[22][3];
	public static int[][] ballVel = new int[22][3];
	public static int[][] ballSpin = new int[22][2];
	public static int[][] ballDir = new int[22][2];
	/**
	 * For each ball, the set of balls it has bounced off and not yet moved clear of; bounceBalls
	 * sets both directions, pruneContacts clears them, and findNearestBall ignores such pairs so
	 * they do not collide again at once.
	 */
	public static int[] ballContacts = new int[22];
	/**
	 * Which other balls each ball was touching when the shot began (filled by updateTouching from
	 * initBall); spreadCollision uses and clears these links.
	 */
	public static int[] touchingMasks = new int[22];
	/**
	 * Number of ball slots in use; resetBalls snaps it to 7, 13, 17 or 22, and the loops over
	 * balls run below it.
	 */
	public static int ballCount = 22;
	/**
	 * Bit i is set while ball i is on the table; pocketBall clears it, while placeCueBall,
	 * applyCollisions and respawnBall set it again.
	 */
	public static int onTableMask = 0;
	/**
	 * Balls whose friction step reported rolling; bounceBalls clears both balls of a collision and
	 * a cushion hit sets the ball.
	 */
	public static int rollingMask = 0;
	/**
	 * Rebuilt on every simulateStep from the balls that still move; tickSimulation ends the shot
	 * once it reaches zero.
	 */
	public static int movingMask = 0;
	/**
	 * Collects every ball that moved during the shot, starting with the cue ball in initBall;
	 * playTurn hands it to view.updatePositions and then clears it.
	 */
	public static int pendingMask = 0;
	/**
	 * Balls that hit a cushion after the cue made contact, plus object balls that dropIntoPocket
	 * started to drop; prepareShot reads a zero here as shot type 6.
	 */
	public static int railMask = 0;
	public static int cushionMask = 0;
	public static int objectHitMask = 0;
	/**
	 * Side index from TableLayout.nearestSideIndex of the first cushion hit after first contact,
	 * -1 while there has been none.
	 */
	public static int firstCushionSide = -1;
	/**
	 * Seconds per shot indexed by timeLimitSetting; setting 3 gives a timeout of 0, but
	 * canShowHint rejects setting 3, so isTimedOut never fires with it.
	 */
	public static final int[] shotTimeLimits = { 25, 35, 50, 0 };
	/**
	 * Milliseconds spent aiming, zeroed on entry to state 1 and advanced by updateTick only in
	 * states 2, 3, 4 and 8.
	 */
	public static int shotTimer = -1;
	/**
	 * readScores puts the saved boolean into savedFlag; changeState(1) moves it into
	 * ballInHandFlag and clears savedFlag, and ballInHandFlag stops the shot clock from timing
	 * out.
	 */
	public static boolean savedFlag = false;
	public static boolean ballInHandFlag = false;
	public static int[] playerScores = { 3, 3 };
	/**
	 * updateAiControl makes both players AI for value 2 and only player 1 for value 1, while reset
	 * forces player 0 to start for value 0.
	 */
	public static int cpuMode = 1;
	public static int gameMode = 0;
	public static int modeOption = 0;
	public static int aiLevel = 0;
	public static int playerPortrait = 0;
	public static int activePlayer = 0;
	/**
	 * targetBall and targetPocket name a nominated ball and pocket; pocketBall records in
	 * pottedPocket where the nominated ball went, and prepareShot turns a mismatch into shot type
	 * 8.
	 */
	public static int targetBall = -1;
	public static int targetPocket = -1;
	public static int pottedPocket = -1;
	/**
	 * Delay in stateTicks before a shot's simulation starts, set by initBall as 65536 - power +
	 * 32768: power 65536 gives 32768 and power 0 gives 98304, so harder shots start sooner.
	 */
	public static int shotLimit = 65536;
	public static int numPlayers = 2;
	public static int difficulty = 1;
	public static int timeLimitSetting = 1;
	public static int aiTargetBall = -1;
	public static boolean aiControlled = false;
	public static boolean gameOver = true;
	public static int winner = -1;
	/**
	 * Only entries 0 and 1, the two players' frame scores, are read here; reset fills all eight
	 * with the start score.
	 */
	public static int[] scores = new int[8];
	/**
	 * Shots taken in the current visit: playTurn adds one and nextTurn and resetBalls zero it;
	 * isBreakShot reads it.
	 */
	public static int frameCount = 0;
	/**
	 * Points the active player has scored since the turn began; nextTurn zeroes it and playTurn
	 * feeds it to the best-break counters.
	 */
	public static int currentBreak = 0;
	/**
	 * Despite its name, pocketBall sets a bit here for every ball potted during the current shot;
	 * initBall and changeState(1) clear it.
	 */
	public static int collisionMask = 0;
	/**
	 * Snapshots taken by initBall before the balls move: legalMask holds the balls the cue may hit
	 * first and lastLegalMask the balls that count as legally potted.
	 */
	public static int legalMask = 0;
	public static int lastLegalMask = 0;
	public static int onMask = 0;
	/**
	 * Ball whose potting on a foul turns the shot type into 7; a value of 0 disables that rule.
	 */
	public static int ruleBall = 0;
	/**
	 * Outcome code chosen by playTurn; the switch there maps each value to ending the frame,
	 * ending the turn or carrying on.
	 */
	public static int shotResult = 0;
	public static int shotType = 0;
	public static int penaltyPoints = 0;
	/**
	 * First ball the cue ball struck this shot, 0 if none; lastHitBall follows the chain of hits
	 * from it, and firstPocketed is the pocket index of the first ball potted.
	 */
	public static int contactBall = 0;
	public static int firstPocketed = -1;
	public static int lastHitBall = 0;
	public static boolean idle = false;
	public static boolean breakShotFlag = false;
	public static boolean turnEndedFlag = false;
	public static boolean foulFlag = false;
	public static boolean snookeredFlag = false;
	public static boolean repositioningFlag = false;
	public static boolean obstacleBehindCue = false;
	/**
	 * When set, the next legal target is a colour rather than a red (see filterBallMask).
	 */
	public static boolean colourTurn = false;
	public static boolean allowShotFlag = true;
	public static boolean restartPending = false;
	public static boolean tieBreakFlag = false;
	/**
	 * Countdown used by handleWait when the turn should end after a delay rather than at once.
	 */
	public static int retryTicks = 0;
	public static boolean checkCueLayoutFlag = true;
	public static int simulatedMs = 0;
	/**
	 * Step of a practice run in modes 3 and 4: 0 records the layout after a setup shot,
	 * changeState(1) sets 1, and playTurn sets 3 after each attempt and 2 on success.
	 */
	public static int trainingState = -1;
	/**
	 * Layout recorded at trainingState 0, which isShotRepeat compares each later attempt against.
	 */
	public static int savedMask = 0;
	public static int savedTargetBall = 0;
	public static int savedFirst = -1;
	public static int attemptsLeft = 0;
	public static int[] savedCuePos = new int[2];
	/**
	 * In mode 4, when positive, the greatest distance between the cue ball and savedCuePos that
	 * still counts as a repeat.
	 */
	public static int tolerance = 0;
	/**
	 * Frame clock in milliseconds, with -1 meaning off; when updateTick counts it to zero,
	 * playTurn runs and prepareShot gives shot type 10.
	 */
	public static int frameTimeLeft = -1;
	/**
	 * When positive, the break the player must reach: handleWait ends the frame on it and
	 * checkRuleOutcome turns a result of 2 into -7 once the target can no longer be reached.
	 */
	public static int minShotScore = 0;
	/**
	 * A dropping ball whose height falls below minus this value is treated as potted by
	 * simulateStep.
	 */
	private static int dropDepth = 65536;
	public static int[] shotOrigin = new int[3];
	/**
	 * Set from the shot power (5 above 32768, else 4) and reset to -1 once the simulation starts.
	 */
	public static int shotSound = -1;
	public static int shotPower = 0;
	/**
	 * reset lets the other player open, and handleWait stores whoever played the first turn here.
	 */
	public int breakingPlayer = 1;
	public static boolean firstTurnFlag = true;
	public static boolean sameLayoutFlag = false;
	public static boolean sameTargetFlag = false;
	/**
	 * Scratch vectors reused by the methods below so that no arrays are created per call; a method
	 * must not expect them to keep a value across a call into another method that uses the same
	 * buffer.
	 */
	private static int[] cueBackup = new int[2];
	private static int[] negAim = new int[2];
	/**
	 * Scale for the random aim scatter that takeAiShot applies to the AI's target point.
	 */
	private static final int spreadScale = Fixed.mul(TableLayout.HALF_LINE_WIDTH, 32768);
	private static int[] aimDir = new int[2];
	private static int[] aimTarget = new int[2];
	private static int[] tmpDir = new int[2];
	private static int[] tmpLeft = new int[2];
	private static int[] tmpRight = new int[2];
	private static int[] tmpHit = new int[2];
	private static int[] hitPoint = new int[2];
	private static int[] toBall = new int[2];
	private static int[] closestPoint = new int[2];
	private static int[] normal = new int[2];
	/**
	 * Total time accumulated by traceBall across trace steps since clearTemp.
	 */
	public int travelTime = 0;
	/**
	 * Stuck detection for traceBall: repeated traces of the same ball that move it no more than
	 * stuckDistSq are counted, and more than 20 in a row stop the trace.
	 */
	private static int lastTraceBall = -1;
	private static int[] lastTracePos = new int[2];
	private static int stuckCount = 0;
	private static final int stuckDistSq = Fixed.mulPrecise(65536, 65536);
	/**
	 * Positions saved by traceBall the first time it moves each ball; dirtySaved has a bit per
	 * saved ball, and restoreSavedPositions writes them back.
	 */
	private static int[][] tempPositions = new int[22][2];
	private static int dirtySaved = 0;
	private static int[] traceEnd = new int[2];
	private static int[] tracePrev = new int[2];
	private static int[] traceDir = new int[2];
	private static int[] traceNewDir = new int[2];
	/**
	 * In traceBall, a ball whose velocity direction agrees with ballDir to within alignThreshold
	 * (in either sense) counts as rolling; its velocity is then scaled by velocityDamping on each
	 * trace call.
	 */
	public static final int velocityDamping = Fixed.parse("0.95");
	public static final int alignThreshold = Fixed.parse("0.99");
	/**
	 * LINE_WIDTH is the centre distance at which rayHitsBall and separateBalls treat two balls as
	 * meeting; these two thresholds add 8192 of slack for near and touching tests.
	 */
	public static final int nearBallDistance = TableLayout.LINE_WIDTH + 8192;
	public static final int touchDistance = TableLayout.LINE_WIDTH + 8192;
	private static int[] sepVec = new int[2];
	/**
	 * separateBalls only pushes apart pairs whose centres are closer than this, so overlaps of
	 * less than 2048 are left alone.
	 */
	public static final int overlapLimit = TableLayout.LINE_WIDTH - 2048;
	private static int[] dirA = new int[2];
	private static int[] dirB = new int[2];
	/**
	 * pruneContacts keeps a contact link until the two balls are farther apart than this.
	 */
	public static final int contactRange = TableLayout.LINE_WIDTH + 32768;
	private static int[] tmpPos = new int[2];
	/**
	 * Tangent written by TableLayout.resolveBallPosition and read by Physics.cushionBounce.
	 */
	public static int[] cushionTangent = new int[2];
	private static int[] pocketDelta = new int[2];
	private static int[] rayDir = new int[2];
	private static int[] rayHit = new int[2];
	private static int[] neighbourDir = new int[2];
	private static int[] sharedVel = new int[3];
	private static int[] partVel = new int[3];
	private static int[] velDelta = new int[2];
	private static int[] velDir = new int[2];
	/**
	 * Frame time not yet consumed by fixed-size simulation steps in tickSimulation.
	 */
	private static int unsimulatedTime = 0;
	/**
	 * Four lines, each a point from TableLayout.POCKET_DATA and an axis direction, that
	 * findPocketFor intersects with a ball's path.
	 */
	public static final int[][][] cushionSegments = { { TableLayout.POCKET_DATA[0], { 65536, 0, 0 } },
			{ TableLayout.POCKET_DATA[4], { 65536, 0, 0 } }, { TableLayout.POCKET_DATA[4], { 0, 65536, 0 } },
			{ TableLayout.POCKET_DATA[5], { 0, 65536, 0 } } };
	private static int[] velocity3 = new int[3];
	private static int[] bestHit = new int[3];
	private static int[] segHit = new int[3];

	/**
	 * True once no red bit remains in onTableMask.
	 */
	public static final boolean noRedsLeft() {
		if ((onTableMask & redMask) == 0)
			return true;
		else
			return false;
	}

	/**
	 * Ball value: 0 for the cue ball, ball + 1 for colours 1 to 6 (so 2 to 7), and 1 for any red;
	 * for example ball 6 scores 7.
	 */
	public static final int rankBonus(int ball) {
		if (ball == 0)
			return 0;
		if (ball <= 6)
			return ball + 1;
		return 1;
	}

	/**
	 * Works out which balls the cue may legally hit first in modes 0 to 2: after a foul any red or
	 * colour; once the reds are gone any colour on a colour turn, otherwise only the lowest colour
	 * still on; with reds left any colour on a colour turn, otherwise the reds in mask. Other
	 * modes return mask unchanged.
	 */
	public final int filterBallMask(int mask) {
		if (gameMode != 0 && gameMode != 1 && gameMode != 2)
			return mask;
		if (foulFlag)
			return redMask | 126;
		if (noRedsLeft()) {
			if (colourTurn)
				return 126;
			return 1 << firstActiveBall();
		}
		if (colourTurn)
			return 126;
		return redMask & mask;
	}

	/**
	 * In modes 0 and 1, picks balls from mask by how many reds it holds: with no reds only the
	 * lowest colour on the table, otherwise colours in mask off a colour turn or reds in mask on
	 * one.
	 */
	public final int filterMaskFor(int mask, int other) {
		if (gameMode != 0 && gameMode != 1)
			return mask;
		int reds = Fixed.bitCount(mask & redMask);
		int result;
		if (!colourTurn) {
			if (reds == 0)
				result = 1 << firstActiveBall();
			else
				result = 126 & mask;
		} else if (reds == 0)
			result = 1 << firstActiveBall();
		else
			result = redMask & mask;
		return result;
	}

	public final int getFilteredLive() {
		return filterBallMask(onTableMask);
	}

	/**
	 * Caches the current legal targets in onMask; playTurn compares potted balls against it to
	 * decide whether the shot scored.
	 */
	public final void refreshOnMask() {
		onMask = getFilteredLive();
	}

	public static final boolean canBreak() {
		return false;
	}

	public static final boolean isReplay() {
		return false;
	}

	public static final boolean bothInMask(int first, int second) {
		if ((redMask & 1 << first) != 0 && (redMask & 1 << second) != 0)
			return true;
		else
			return false;
	}

	public static final boolean isNotSixth(int i) {
		switch (i) {
		case 6:
			return false;
		default:
			return true;
		}
	}

	public final boolean isSpecialBall(int i) {
		return false;
	}

	public static final boolean isFixedBall(int i) {
		return false;
	}

	public static final boolean canRespot() {
		return true;
	}

	public static final boolean isAiAllowed() {
		return true;
	}

	public static final boolean hasTimeLimit() {
		return false;
	}

	public static final boolean isCueLocked() {
		return false;
	}

	/**
	 * Limits i to the range 0 to 7.
	 */
	public static final int clampIndex(int i) {
		return Fixed.clamp(i, 0, 7);
	}

	public static final boolean isValidPocket(int i) {
		return true;
	}

	/**
	 * Puts the cue ball back on its spot at resting height; it does not check for other balls
	 * there.
	 */
	public final void placeCueBall() {
		onTableMask |= 1;
		ballPos[0][0] = getSpawnPos(0)[0];
		ballPos[0][1] = getSpawnPos(0)[1];
		ballPos[0][2] = TableLayout.HALF_LINE_WIDTH;
	}

	/**
	 * Racks the balls for a new frame: colours go to their spots except in modes 2, 3 and 4,
	 * ballCount snaps to a supported size, and the reds are laid out in rows that grow by one
	 * ball.
	 */
	public final void resetBalls() {
		if (gameMode != 3 && gameMode != 4 && gameMode != 2) {
			for (int i = 0; i < 7; i++)
				resetBall(i);
		}
		int first = 7;
		int spacing = Fixed.mul(TableLayout.LINE_WIDTH, Fixed.parse("0.886"));
		int rows;
		// Row r holds r balls and rows start at 1, so rows = 6 gives 1+2+3+4+5 = 15 reds and 7 +
		// 15 = 22 balls, rows = 5 gives 10 reds (17), rows = 4 gives 6 (13), and rows = 0 gives no
		// reds (7).
		if (ballCount >= 22) {
			rows = 6;
			ballCount = 22;
		} else if (ballCount <= 7) {
			rows = 0;
			ballCount = 7;
		} else if (ballCount <= 13) {
			rows = 4;
			ballCount = 13;
		} else {
			rows = 5;
			ballCount = 17;
		}
		if (gameMode != 3 && gameMode != 4 && gameMode != 2) {
			for (int row = 1; row < rows; row++) {
				layoutRack(first, row, -TableLayout.TOP_EDGE / 2 + TableLayout.HALF_LINE_WIDTH + spacing * row);
				first += row;
			}
		}
		// Every slot below ballCount is marked on the table and stopped, even in modes where
		// positions were not reset above.
		onTableMask = 0;
		for (int i = 0; i < ballCount; i++) {
			ballVel[i][0] = ballVel[i][1] = ballVel[i][2] = 0;
			ballSpin[i][0] = ballSpin[i][1] = 0;
			onTableMask |= 1 << i;
		}
		rebuildMask();
		frameCount = 0;
		if (gameMode == 0)
			view.updatePositions(ballPos, allBallsMask, onTableMask);
	}

	/**
	 * Adds each on-table ball from index 7 up to redMask; bits are only added here, never removed.
	 */
	public final void rebuildMask() {
		for (int i = 7; i < ballCount; i++) {
			if ((onTableMask & 1 << i) != 0)
				redMask |= 1 << i;
		}
		allBallsMask = 1 | redMask | 126;
	}

	/**
	 * Places count balls in one row at height y, centred on x = 0 and LINE_WIDTH apart: count 3
	 * gives x = -LINE_WIDTH, 0 and +LINE_WIDTH.
	 */
	private void layoutRack(int first, int count, int y) {
		for (int i = 0; i < count; i++) {
			ballPos[first + i][0] = -TableLayout.LINE_WIDTH * (count - 1) / 2 + TableLayout.LINE_WIDTH * i;
			ballPos[first + i][1] = y;
			ballPos[first + i][2] = TableLayout.HALF_LINE_WIDTH;
		}
	}

	/**
	 * True when even taking every point left would not lift the active player to the opponent's
	 * score.
	 */
	public final boolean needsSnookers() {
		if (pointsRemaining(colourTurn) + scores[activePlayer] - scores[1 - activePlayer] < 0)
			return true;
		return false;
	}

	/**
	 * Adds up the points still available: colour i counts i + 1, each red counts 8 (1 for the red
	 * plus 7), and a pending colour turn adds 7. One red with all six colours on gives 8 + 27 =
	 * 35.
	 */
	public final int pointsRemaining(boolean onColour) {
		int total = 0;
		for (int i = 1; i <= 6; i++) {
			if ((onTableMask & 1 << i) != 0)
				total += i + 1;
		}
		for (int i = 7; i < ballCount; i++) {
			if ((onTableMask & 1 << i) != 0)
				total += 8;
		}
		if (onColour)
			total += 7;
		return total;
	}

	/**
	 * False once the opponent leads this player by more than the points remaining plus 8;
	 * changeState(1) stores the answer in allowShotFlag.
	 */
	public final boolean isWithinRange(int player) {
		if (scores[1 - player] - scores[player] > pointsRemaining(colourTurn) + 8)
			return false;
		return true;
	}

	/**
	 * Scores a finished shot from shotType. A legal shot (type 0) earns the value of the lowest
	 * potted ball from Fixed.nextBit, and for a red that value is multiplied by the number of
	 * balls potted, so two reds give 2. A foul gives the opponent at least 4, raised to the value
	 * of a colour hit first or of the colour Fixed.prevBit picks from those potted; a timeout
	 * (type 9) is a flat 5. Potting ball 6 on a foul gives max(4, 7) = 7.
	 */
	public final void applyScore() {
		int potted = collisionMask & lastLegalMask;
		if (shotType == 0) {
			int ball = Fixed.nextBit(potted, 0);
			int points = (redMask & 1 << ball) != 0 ? rankBonus(ball) * Fixed.bitCount(potted) : rankBonus(ball);
			scores[activePlayer] += points;
			currentBreak += points;
			return;
		}
		penaltyPoints = 4;
		int colours = 126 & collisionMask;
		if ((126 & 1 << contactBall) != 0)
			penaltyPoints = Fixed.max(penaltyPoints, rankBonus(contactBall));
		if (colours != 0) {
			int highest = Fixed.prevBit(colours, -1);
			penaltyPoints = Fixed.max(penaltyPoints, rankBonus(highest));
		}
		if (shotType == 9)
			penaltyPoints = 5;
		scores[1 - activePlayer] += penaltyPoints;
	}

	public static final int[] getSpawnPos(int i) {
		if (gameMode == 2)
			return spawnPositions[i];
		return spawnOffsets[i];
	}

	/**
	 * Balls 0 to 6 go back to their spots; reds keep x and y, and every ball is lowered to resting
	 * height and stopped.
	 */
	public final void resetBall(int i) {
		if (i < 7) {
			ballPos[i][0] = getSpawnPos(i)[0];
			ballPos[i][1] = getSpawnPos(i)[1];
		}
		ballPos[i][2] = TableLayout.HALF_LINE_WIDTH;
		ballVel[i][0] = ballVel[i][1] = ballVel[i][2] = 0;
		ballSpin[i][0] = ballSpin[i][1] = 0;
	}

	/**
	 * True if any on-table ball, the cue ball included, lies within nearBallDistance of ball i's
	 * spot.
	 */
	public final boolean isOverlapping(int i) {
		if (findBallNear(ballPos, getSpawnPos(i), onTableMask, 0) != -1)
			return true;
		return false;
	}

	public static final boolean hasPendingResult() {
		if (!colourTurn && !foulFlag)
			return false;
		return true;
	}

	/**
	 * Returns ball i's own spot if it is clear; for colours, otherwise the highest-numbered clear
	 * spot from 6 down to 1; otherwise a new point pushed off ball i's spot by pushOutOfBall. The
	 * first two cases return the shared spot array, so callers copy its values and must not write
	 * to it.
	 */
	public final int[] findFreeSpot(int i) {
		if (!isOverlapping(i))
			return getSpawnPos(i);
		if (i > 0) {
			for (int spot = 6; spot > 0; spot--) {
				if (!isOverlapping(spot))
					return getSpawnPos(spot);
			}
		}
		int[] point = new int[2];
		point[0] = getSpawnPos(i)[0];
		point[1] = getSpawnPos(i)[1];
		pushOutOfBall(point, i);
		return point;
	}

	/**
	 * Puts potted colours back: colours potted that were not legal always return, and legally
	 * potted colours also return on a colour turn or after a foul. Reds are never respotted here.
	 */
	public final void applyCollisions() {
		int potted = collisionMask & lastLegalMask;
		int respot = collisionMask & ~potted & 126;
		if (hasPendingResult())
			respot |= potted & 126;
		if (respot > 0)
			ShotInfo.needsRedraw = true;
		// Balls are handled from the highest index down so higher colours claim their own spots
		// first, and each bit is set only after findFreeSpot so the ball's stale position does not
		// block its own spot.
		for (int i = ballCount - 1; i >= 0; i--) {
			if ((respot & 1 << i) != 0) {
				int[] spot = findFreeSpot(i);
				ballPos[i][0] = spot[0];
				ballPos[i][1] = spot[1];
				ballPos[i][2] = TableLayout.HALF_LINE_WIDTH;
				onTableMask |= 1 << i;
			}
		}
		onTableMask |= respot;
	}

	public final void respawnBall(int i) {
		ShotInfo.needsRedraw = true;
		int[] spot = findFreeSpot(i);
		ballPos[i][0] = spot[0];
		ballPos[i][1] = spot[1];
		ballPos[i][2] = TableLayout.HALF_LINE_WIDTH;
		onTableMask |= 1 << i;
	}

	/**
	 * Mode 2 ends once at most the cue ball is left. Otherwise the frame ends when only the cue
	 * ball remains, or when nothing legal was potted, only the cue ball and ball 6 remain (mask 65
	 * is bits 0 and 6) and the gap in score is more than 7.
	 */
	private boolean isFrameOver() {
		int potted = collisionMask & lastLegalMask;
		if (gameMode == 2) {
			if (onTableMask <= 1)
				return true;
			return false;
		}
		if (onTableMask > 1 && (potted != 0 || onTableMask != 65 || Fixed.abs(scores[0] - scores[1]) <= 7))
			return false;
		return true;
	}

	/**
	 * Sets -5 unless the scores are level outside mode 1; a tie leaves shotResult alone so
	 * checkRuleOutcome can set -8 when only the cue ball is left.
	 */
	private void setOutcomeFrameOver() {
		int leader = scores[0] > scores[1] ? 0 : scores[0] < scores[1] ? 1 : 2;
		if (gameMode == 1 || leader != 2)
			shotResult = -5;
	}

	/**
	 * Result 1 when a red was potted, so playTurn sets a colour turn, and 2 otherwise, which
	 * clears it.
	 */
	private void setOutcomeNormal() {
		if ((collisionMask & redMask) == 0) {
			shotResult = 2;
			return;
		}
		shotResult = 1;
	}

	/**
	 * A level score with only the cue ball left forces -8; a scoring result of 2 turns into -7
	 * when the current break plus all remaining points cannot reach minShotScore.
	 */
	private void checkRuleOutcome() {
		if (onTableMask == 1 && scores[0] == scores[1])
			shotResult = -8;
		if (shotResult == 2 && currentBreak + pointsRemaining(colourTurn) < minShotScore)
			shotResult = -7;
	}

	private void setColourTurn() {
		colourTurn = true;
	}

	private void setColourTurnIfColoursLeft() {
		if ((126 & onTableMask) != 0)
			colourTurn = true;
	}

	public final int otherPlayer() {
		return 1 - activePlayer;
	}

	/**
	 * AI control applies only in mode 0; all other modes are played by hand.
	 */
	public final void updateAiControl() {
		if (gameMode == 0) {
			aiControlled = cpuMode == 2 || cpuMode == 1 && activePlayer == 1;
			return;
		}
		aiControlled = false;
	}

	/**
	 * Result -6 in mode 0 reracks and restarts the frame as a first turn with the cue ball to be
	 * placed; changeState(1) calls this before clearing shotResult.
	 */
	private void restartIfRequested() {
		if (gameMode == 0 && shotResult == -6) {
			resetBalls();
			firstTurnFlag = true;
			frameCount = 0;
			repositioningFlag = true;
		}
	}

	/**
	 * Legally potted balls, except that when the first ball hit was a colour only that colour
	 * counts; prepareShot treats any other potted ball as a foul.
	 */
	private int getPocketMaskFor() {
		int mask = collisionMask & lastLegalMask;
		if ((126 & 1 << contactBall) != 0)
			mask = 1 << contactBall;
		return mask;
	}

	/**
	 * Balls potted this shot outside mask, limited to real balls.
	 */
	private int maskWithout(int mask) {
		return collisionMask & ~mask & allBallsMask;
	}

	/**
	 * Maps a foul shotType to a result code: types 1 and 9 give -2, types 2, 3, 4 and 6 give -1,
	 * type 10 gives -7, and the rest give -3. In mode 2 everything except type 10 gives 3.
	 */
	public final int computeResultCode() {
		if (gameMode == 2) {
			if (shotType == 10)
				return -7;
			return 3;
		}
		switch (shotType) {
		case 1:
		case 9:
			return -2;
		case 2:
		case 3:
		case 4:
		case 6:
			return -1;
		case 10:
			return -7;
		default:
			return -3;
		}
	}

	/**
	 * Sets ballCount from ShotInfo.gameType and returns the start score (0), which reset writes
	 * into every score slot; resetBalls later snaps the count to its table.
	 */
	public final int applyGameType() {
		switch (ShotInfo.gameType) {
		case 0:
			ballCount = 13;
			break;
		case 1:
			ballCount = 17;
			break;
		case 2:
			ballCount = 22;
			break;
		case 3:
		case 4:
			ballCount = 7;
			break;
		default:
			break;
		}
		return 0;
	}

	public final int getMaxPlayers(int i) {
		return 2;
	}

	public static final void advanceHint() {
		if (hintTimer > 0) {
			hintTimer -= Application.frameMillis;
			if (hintTimer <= 0 && hintIndex < hintCount - 1) {
				hintIndex++;
				hintTimer = 2000;
			}
		}
	}

	/**
	 * aiPlayer.init needs both the new view and this board, so it runs last; the random source is
	 * seeded with the low 32 bits of the clock.
	 */
	public Board() {
		random = new RandomSource();
		view = new ConstraintSolver();
		aiPlayer = new AiPlayer();
		int seed = (int) System.currentTimeMillis();
		random.setSeed(seed);
		aiPlayer.init(view, this);
	}

	/**
	 * True for the opening shot of a mode 0 frame, and in state 7 also after one shot has been
	 * counted.
	 */
	public final boolean isBreakShot() {
		if (gameMode == 0 && firstTurnFlag && frameCount == 0)
			return true;
		if (gameMode == 0 && firstTurnFlag && state == 7 && frameCount == 1)
			return true;
		return false;
	}

	/**
	 * Sets the AI's accuracy and error spread from the rival's stats: skill below 30 gives spread
	 * 6, below 70 gives 4, and anything else 2. Skill 55, for example, gives spread 4 and a last
	 * argument of 5.
	 */
	public static final void setAiLevel(int level) {
		aiLevel = level;
		int accuracy = RivalSelectScreen.getStat(aiLevel, 2);
		int skill = RivalSelectScreen.interpolateStat(aiLevel, 1, difficulty);
		int spread = 2;
		if (skill < 30)
			spread = 6;
		else if (skill < 70)
			spread = 4;
		AiPlayer.configure(accuracy, 15, spread, skill / 10);
	}

	/**
	 * Once the reds are gone, the lowest colour still on the table; 0 while reds remain or when no
	 * colour is left.
	 */
	public final int firstActiveBall() {
		if (noRedsLeft()) {
			for (int i = 1; i < 7; i++) {
				if ((onTableMask & 1 << i) != 0)
					return i;
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Returns a value from min to max inclusive, so (10, 30) can give any of 21 values.
	 */
	public static final int randomInRange(int min, int max) {
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Swaps activePlayer around the call and swaps it back before returning.
	 */
	public final int opponentLegalBalls() {
		activePlayer = 1 - activePlayer;
		int mask = legalBalls();
		activePlayer = 1 - activePlayer;
		return mask;
	}

	public final int legalBalls() {
		return filterBallMask(onTableMask);
	}

	public static final boolean isFreePlacementMode() {
		if (gameMode != 0 && gameMode != 4)
			return false;
		return true;
	}

	/**
	 * Classifies the shot just played; the first matching test wins: timeout 9, frame clock out
	 * 10, bad break 5, cue ball potted 2, more than one ball potted on a colour turn 3, cue hit
	 * nothing in mode 0 (contactBall still 0) 1, a legal first contact checked further below, and
	 * any other first contact 4.
	 */
	public final void prepareShot() {
		shotType = 0;
		int potted = getPocketMaskFor();
		int fouls = maskWithout(potted);
		if (isTimedOut())
			shotType = 9;
		else if (frameTimeLeft == 0)
			shotType = 10;
		else if (gameMode == 0 && isBreakShot() && !isValidPocket(potted))
			shotType = 5;
		else if ((collisionMask & 1) != 0)
			shotType = 2;
		else if (colourTurn && Fixed.bitCount(collisionMask) > 1)
			shotType = 3;
		else if (gameMode == 0 && contactBall == 0 && (!foulFlag || !isCueLocked()))
			shotType = 1;
		else if ((legalMask & 1 << contactBall) != 0) {
			// After a legal first contact, potting a ball outside the allowed set is 3, potting
			// the nominated ball in another pocket is 8, and no ball reaching a cushion or drop is
			// 6.
			if (fouls > 0)
				shotType = 3;
			else if ((fouls & 1 << ruleBall) != 0)
				shotType = 3;
			else if (potted > 0 && targetBall != -1 && targetPocket != pottedPocket)
				shotType = 8;
			else if (isNotSixth(6) && railMask == 0)
				shotType = 6;
		} else
			shotType = 4;
		// Any foul that also potted ruleBall becomes type 7.
		if (shotType != 0 && ruleBall > 0 && (collisionMask & 1 << ruleBall) != 0)
			shotType = 7;
	}

	public final void setPlayerCount(int player, int count) {
		numPlayers = count;
	}

	/**
	 * Records the pot: the ball's bit in collisionMask, the pocket zone for the nominated ball and
	 * the first pot, and removal from the table.
	 */
	public final void pocketBall(int ball) {
		collisionMask |= 1 << ball;
		int pocket = TableLayout.zoneOf(ballPos[ball]);
		if (ball == targetBall)
			pottedPocket = pocket;
		if (firstPocketed == -1)
			firstPocketed = pocket;
		onTableMask &= ~(1 << ball);
	}

	/**
	 * Turns an angle into a direction vector for the cue ball; the y part uses sin at an offset
	 * angle.
	 */
	public final void shootAtAngle(int angle, int power, int spinX, int spinY) {
		ballDir[0][0] = -Fixed.sin(angle);
		ballDir[0][1] = Fixed.sin(angle + 4194304);
		shoot(ballDir[0], power, spinX, spinY);
	}

	/**
	 * Copies the shot into ShotInfo, where writeAimState saves it, before initBall starts the cue
	 * ball moving.
	 */
	public final void shoot(int[] dir, int power, int spinX, int spinY) {
		shotSound = power > 32768 ? 5 : 4;
		shotPower = power;
		ShotInfo.cueVector[0] = dir[0];
		ShotInfo.cueVector[1] = dir[1];
		ShotInfo.cuePower = power;
		ShotInfo.cueSpinX = spinX;
		ShotInfo.cueSpinY = spinY;
		repositioningFlag = false;
		tieBreakFlag = false;
		initBall(dir, power, spinX, spinY);
	}

	/**
	 * Starts a new frame; applyGameType must run before resetBalls because resetBalls snaps
	 * ballCount to a rack size.
	 */
	public final void reset() {
		int startScore = applyGameType();
		for (int i = 0; i < 8; i++)
			scores[i] = startScore;
		ShotInfo.updateFrameScores();
		currentBreak = 0;
		frameCount = 0;
		activePlayer = 1 - breakingPlayer;
		if (cpuMode == 0)
			activePlayer = 0;
		updateAiControl();
		idle = false;
		breakShotFlag = isReplay();
		colourTurn = false;
		tieBreakFlag = false;
		targetBall = -1;
		targetPocket = -1;
		shotResult = 0;
		shotType = 0;
		firstTurnFlag = true;
		gameOver = false;
		foulFlag = false;
		winner = -1;
		allowShotFlag = true;
		minShotScore = 0;
		frameTimeLeft = -1;
		playerScores[1] = 3;
		playerScores[0] = 3;
		if (gameMode == 0)
			repositioningFlag = true;
		else
			repositioningFlag = false;
		resetBalls();
		// Mode 1 is a single-player game that goes straight to state 1; the others open in state 0
		// or 21 according to GameMidlet.playState.
		if (gameMode == 1) {
			numPlayers = 1;
			changeState(1);
		} else {
			numPlayers = 2;
			if (GameMidlet.playState == 1)
				changeState(0);
			else if (GameMidlet.playState == 4)
				changeState(0);
			else
				changeState(21);
		}
		ShotInfo.clearScores(0);
	}

	/**
	 * Ends the frame at once when a break target is set (player 0 wins if it was met). Otherwise
	 * the turn ends now when immediate, or once retryTicks counts down to zero, and the first turn
	 * to end records who broke.
	 */
	public final void handleWait(boolean immediate) {
		if (minShotScore > 0) {
			ShotInfo.endFrame(currentBreak >= minShotScore ? 0 : 1);
			return;
		}
		if (frameTimeLeft > 0)
			ShotInfo.endFrame(1);
		if (immediate || --retryTicks <= 0) {
			turnEndedFlag = true;
			if (firstTurnFlag) {
				breakingPlayer = activePlayer;
				firstTurnFlag = false;
			}
			retryTicks = 1;
		}
	}

	/**
	 * Runs once after the balls stop or a clock expires. The steps keep this order: classify with
	 * prepareShot, score with applyScore, test for the end of the frame while potted balls are
	 * still off the table, respot with applyCollisions, then act on shotResult per mode.
	 */
	public final void playTurn() {
		if (gameOver) {
			if (state != 12 && state != 16)
				ShotInfo.requestState(12);
			return;
		}
		// Run before applyScore, which reads shotType to choose between points and penalty.
		prepareShot();
		if (shotType != 0 && GameMidlet.playState != 3)
			ShotInfo.requestState(17);
		else
			ShotInfo.requestState(6);
		applyScore();
		shotResult = 0;
		if (shotType == 0) {
			int potted = collisionMask & lastLegalMask;
			if (state != 7 && activePlayer == 0 && potted > 0)
				ShotInfo.addCounter(0, 1, 1);
			// A legal shot that potted none of the balls in onMask leaves shotResult at 0, which
			// ends the turn below.
			if (isFrameOver())
				setOutcomeFrameOver();
			else if ((collisionMask & onMask) != 0)
				setOutcomeNormal();
		} else if (isFrameOver())
			setOutcomeFrameOver();
		else
			shotResult = computeResultCode();
		checkRuleOutcome();
		ShotInfo.updateFrameScores();
		frameCount++;
		if (state != 7 && activePlayer == 0) {
			ShotInfo.addCounter(0, 0, 1);
			ShotInfo.addCounter(0, 2, shotTimer / 1000);
		}
		applyCollisions();
		if (gameMode == 0)
			view.updatePositions(ballPos, pendingMask, onTableMask);
		pendingMask = 0;
		if (gameMode == 0) {
			// Negative codes end the frame or the turn; 1 keeps the turn and requires a colour
			// next, 2 keeps it on the reds.
			switch (shotResult) {
			case -11:
				winner = activePlayer == 1 ? 1 : 0;
				ShotInfo.endFrame(winner);
				break;
			case -10:
				// case -10: handleWait(true) sets retryTicks to 1, then it is raised to 2.
				handleWait(true);
				retryTicks = 2;
				break;
			case -9:
				handleWait(true);
				break;
			case -8:
				handleWait(false);
				tieBreakFlag = true;
				break;
			case -7:
				winner = activePlayer == 0 ? 1 : 0;
				ShotInfo.endFrame(winner);
				break;
			case -5:
				winner = scores[0] > scores[1] ? 0 : 1;
				ShotInfo.endFrame(winner);
				break;
			case -4:
			case 3:
				handleWait(true);
				break;
			case -3:
				handleWait(true);
				break;
			case -2:
				handleWait(true);
				break;
			case -1:
				handleWait(true);
				break;
			case 0:
				handleWait(false);
				break;
			case 1:
				setColourTurn();
				break;
			case 2:
				colourTurn = false;
				break;
			default:
				break;
			}
			// The turn goes on: go to state 15 when a message is pending, otherwise straight to
			// state 1.
			if (!turnEndedFlag && !gameOver) {
				if (!ShotInfo.hasPendingMessage()) {
					int targets = legalBalls();
					if ((ruleBall <= 0 || (targets & 1 << ruleBall) == 0) && currentBreak > 1)
						randomInRange(0, 2);
				}
				if (GameMidlet.playState != 3) {
					if (ShotInfo.hasPendingMessage()) {
						ShotInfo.nextStateIndex = 1;
						ShotInfo.requestState(15);
					} else {
						ShotInfo.requestState(1);
					}
				}
			}
			if (shotResult == -6)
				ShotInfo.requestState(6);
			if (turnEndedFlag && !gameOver && activePlayer == 0 && state != 7) {
				ShotInfo.maxCounter(0, 6, currentBreak);
				ShotInfo.updateBestBreak(currentBreak);
			}
		} else if (gameMode == 2) {
			if (shotType == 0)
				ShotInfo.requestState(1);
			switch (shotResult) {
			case -7:
				ShotInfo.endFrame(1);
				break;
			case -5:
				ShotInfo.endFrame(0);
				break;
			case 1:
				setColourTurnIfColoursLeft();
				break;
			case 2:
				colourTurn = false;
				break;
			default:
				colourTurn = false;
				break;
			}
		} else if (gameMode == 1) {
			if (shotType == 0)
				ShotInfo.requestState(1);
			switch (shotResult) {
			case -5:
				ShotInfo.requestState(6);
				break;
			case 0:
				if (currentBreak > 0)
					ShotInfo.requestState(6);
				colourTurn = false;
				break;
			case 1:
				setColourTurnIfColoursLeft();
				break;
			case 2:
				colourTurn = false;
				break;
			default:
				colourTurn = false;
				break;
			}
		} else if (gameMode == 3 || gameMode == 4) {
			// Practice modes: the first shot (trainingState 0) records the layout once; later
			// shots each use one attempt, and the frame ends in success on a repeat or in failure
			// when attempts run out.
			if (trainingState == 0) {
				if (savedMask == 0) {
					savedMask = onTableMask;
					savedTargetBall = contactBall;
					savedFirst = firstPocketed;
					if (gameMode == 4) {
						savedCuePos[0] = ballPos[0][0];
						savedCuePos[1] = ballPos[0][1];
					}
					frameCount = 0;
				}
			} else if (state != 7) {
				trainingState = 3;
				attemptsLeft--;
				if (isShotRepeat()) {
					trainingState = 2;
					ShotInfo.endFrame(0);
				} else if (attemptsLeft == 0) {
					ShotInfo.endFrame(1);
				}
				handleWait(true);
			}
		}
		// A delay of 2 left while the turn goes on drops to 1.
		if (!turnEndedFlag && retryTicks == 2)
			retryTicks = 1;
		// Cleared only now because prepareShot, applyScore and hasPendingResult all read it for
		// this shot.
		foulFlag = false;
		ShotInfo.updateFrameScores();
	}

	/**
	 * A repeat needs the same balls on the table, the same first ball hit and first pocket (unless
	 * checkCueLayoutFlag is off), and no cue-ball pot; mode 4 with a positive tolerance also needs
	 * the cue ball within tolerance of savedCuePos.
	 */
	public final boolean isShotRepeat() {
		sameLayoutFlag = savedMask == onTableMask;
		sameTargetFlag = checkCueLayoutFlag ? savedTargetBall == contactBall && savedFirst == firstPocketed : true;
		if (sameLayoutFlag && sameTargetFlag && shotType != 2) {
			if (gameMode == 4 && tolerance > 0) {
				if (Vec.distance(savedCuePos, ballPos[0]) < tolerance)
					return true;
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Player 0 conceding gives winner 4 and the frame to player 1, otherwise winner 5 and the
	 * frame to player 0; player 0's break still counts toward the records.
	 */
	public final void concede(int player) {
		if (player == 0)
			winner = 4;
		else
			winner = 5;
		if (activePlayer == 0) {
			ShotInfo.maxCounter(0, 6, currentBreak);
			ShotInfo.updateBestBreak(currentBreak);
		}
		ShotInfo.showResult(1, 0);
		ShotInfo.endFrame(player == 0 ? 1 : 0);
	}

	/**
	 * Passes the table to the other player only in mode 0; other modes keep player 0.
	 */
	public final void nextTurn() {
		if (gameMode == 0) {
			activePlayer = otherPlayer();
			updateAiControl();
		} else {
			activePlayer = 0;
		}
		turnEndedFlag = false;
		colourTurn = false;
		frameCount = 0;
		currentBreak = 0;
	}

	/**
	 * Blocked when no legal ball can be reached by any of the three rays that isPathClear tries.
	 */
	public final boolean isCueBlocked() {
		if (!isPathClear(legalBalls()))
			return true;
		return false;
	}

	public final void updateSnookered() {
		if (gameMode == 0 && !repositioningFlag) {
			snookeredFlag = isCueBlocked();
			return;
		}
		snookeredFlag = false;
	}

	/**
	 * Also gates the shot clock: there is no timeout with timeLimitSetting 3, on a break shot or
	 * when GameMidlet.playState is 2.
	 */
	public final boolean canShowHint() {
		if (timeLimitSetting != 3 && !isBreakShot() && GameMidlet.playState != 2)
			return true;
		return false;
	}

	/**
	 * Setting 1 gives 35 * 1000 = 35000 ms.
	 */
	public static final int getShotTimeout() {
		return 1000 * shotTimeLimits[timeLimitSetting];
	}

	private void resetShotTimer() {
		shotTimer = 0;
	}

	/**
	 * Enters a new state. Only state 1 has entry logic here; it may pick a follow-up state, which
	 * is entered by a recursive call after ShotInfo has been told of this one.
	 */
	public final void changeState(int newState) {
		Display.clearKeys();
		previousState = state;
		state = newState;
		stateTicks = 0;
		int nextState = -1;
		switch (state) {
		case 1: {
			boolean cuePlacedNow = false;
			// A potted cue ball is put back on its spot, and in free placement modes the player
			// may then move it.
			if ((onTableMask & 1) == 0) {
				placeCueBall();
				cuePlacedNow = true;
			}
			restartIfRequested();
			contactBall = collisionMask = 0;
			firstPocketed = -1;
			lastHitBall = 0;
			ballInHandFlag = savedFlag;
			savedFlag = false;
			resetShotTimer();
			// A finished turn hands over first; a player who keeps the table skips ahead to aiming
			// unless the AI plays, they are snookered or they must place the cue ball.
			if (turnEndedFlag) {
				nextTurn();
				updateSnookered();
			} else {
				updateSnookered();
				updateAiControl();
				if (!aiControlled && !snookeredFlag && !repositioningFlag) {
					if (ShotInfo.manualAim) {
						nextState = 2;
					} else {
						// Without manual aim, state is set to 2 directly and then state 8 is
						// entered, so previousState ends up 2 even though onStateChanged was told
						// 1.
						state = 2;
						nextState = 8;
					}
				}
			}
			allowShotFlag = isWithinRange(activePlayer);
			if ((shotResult == -9 || cuePlacedNow) && isFreePlacementMode())
				repositioningFlag = true;
			// The next shot starts as a foul situation when the last shot was a foul and the
			// player is snookered without ball in hand, or when the result was -10.
			if (shotType != 0 && !repositioningFlag && snookeredFlag || shotResult == -10)
				foulFlag = true;
			shotType = 0;
			shotResult = 0;
			if (gameMode != 3 && gameMode != 4)
				break;
			trainingState = 1;
			break;
		}
		default:
			break;
		}
		ShotInfo.onStateChanged(newState);
		if (nextState != -1)
			changeState(nextState);
	}

	/**
	 * In demo replay the wait is shortened by dividing it by demoSpeed.
	 */
	public final int getShotClockTimer() {
		int time = shotLimit;
		if (state == 7 && ShotInfo.demoMode)
			time = Fixed.div(time, demoSpeed);
		return time;
	}

	public final boolean isTimedOut() {
		if (canShowHint() && !ballInHandFlag && shotTimer >= getShotTimeout())
			return true;
		return false;
	}

	/**
	 * Advances the clocks each frame: the shot clock in aiming states, and the frame clock in
	 * every state but those listed while any object ball is left. In states 5 and 7 the simulation
	 * starts only after the shotLimit delay.
	 */
	public final void updateTick() {
		int delta = Application.frameDelta;
		if (state == 8 || state == 2 || state == 3 || state == 4) {
			shotTimer += Application.frameMillis;
			if (canShowHint() && !ballInHandFlag && shotTimer >= getShotTimeout())
				playTurn();
		}
		stateTicks += delta;
		if (frameTimeLeft >= 0 && state != 0 && state != 6 && state != 7 && state != 17 && state != 11
				&& state != 12 && onTableMask != 1) {
			frameTimeLeft = Fixed.max(frameTimeLeft - Application.frameMillis, 0);
			if (frameTimeLeft == 0 && state != 5)
				playTurn();
		}
		switch (state) {
		case 1:
		case 2:
		case 3:
		case 4:
			return;
		case 5:
		case 7:
			if (stateTicks > getShotClockTimer()) {
				if (shotSound >= 0)
					shotSound = -1;
				if (movingMask != 0)
					tickSimulation();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Traces the cue ball backward from its position at full power as a dry run. If it meets a
	 * ball (index 0 or above) or a cushion (-1) close enough to the start, the cue is marked as
	 * obstructed. restoreSavedPositions then puts the ball back. initBall also resets this shot's
	 * bookkeeping, so shoot must be called again afterwards.
	 */
	public final void checkObstacleBehindCue(int[] dir) {
		cueBackup[0] = ballPos[0][0];
		cueBackup[1] = ballPos[0][1];
		clearTemp();
		negAim[0] = -dir[0];
		negAim[1] = -dir[1];
		initBall(negAim, 65536, 0, 0);
		int hit = traceBall(0, true);
		int limit = Fixed.mul(196608, 196608);
		obstacleBehindCue = false;
		// limit is 196608 squared with Fixed.mul, compared with a squared distance.
		if ((hit >= 0 || hit == -1) && Vec.distanceSq(ballPos[0], cueBackup) <= limit)
			obstacleBehindCue = true;
		restoreSavedPositions();
	}

	/**
	 * Random error of 10 to 30 units, given a random sign when asked, scaled by scale and divided
	 * by skill, so higher skill gives a smaller error.
	 */
	private static int randomSpinRaw(int scale, int skill, boolean randomSign) {
		int offset = randomInRange(10, 30) << 16;
		if (randomSign && randomInRange(0, 1) == 0)
			offset = -offset;
		return Fixed.div(Fixed.mul(offset, scale), skill);
	}

	/**
	 * Plans and fires an AI shot. The state is saved to ShotInfo.lastShotState before the plan may
	 * move the cue ball. Aim skill is halved when a roll against the rival's stat fails on the
	 * rule ball and again when something sits behind the cue, and a failed hit roll scatters the
	 * aim point, power and spin. Without a plan it plays a half-power shot at angle 0.
	 */
	public final void takeAiShot() {
		aiTargetBall = -1;
		shotType = 0;
		shotResult = 0;
		ShotInfo.lastShotState = serialize();
		aiPlayer.plan(onTableMask);
		if (aiPlayer.hasShot()) {
			ShotPlan plan = aiPlayer.bestShot();
			if (isSpecialBall(plan.ball) && !plan.isSafety()) {
				targetBall = plan.ball;
				targetPocket = plan.pocket;
			} else {
				targetBall = -1;
				targetPocket = -1;
			}
			aiTargetBall = plan.ball;
			aimTarget[0] = plan.target[0];
			aimTarget[1] = plan.target[1];
			// Plans with flag 2 place the cue ball, which must move in both ballPos and the view.
			if (plan.hasFlag(2)) {
				ballPos[0][0] = plan.cuePos[0];
				ballPos[0][1] = plan.cuePos[1];
				view.positions[0][0] = plan.cuePos[0];
				view.positions[0][1] = plan.cuePos[1];
			}
			int aimSkill = RivalSelectScreen.interpolateStat(aiLevel, 0, difficulty);
			if (plan.ball == ruleBall) {
				int chance = RivalSelectScreen.getStat(aiLevel, 3);
				if (randomInRange(0, 100) >= chance)
					aimSkill >>= 1;
			}
			Vec.sub(aimDir, aimTarget, ballPos[0]);
			Vec.normalize(aimDir, aimDir);
			checkObstacleBehindCue(aimDir);
			if (obstacleBehindCue)
				aimSkill >>= 1;
			int powerError = 0;
			int spinError = 0;
			// The chance of a clean shot is 1.5 times aim skill minus the plan's risk, clamped to
			// 10 to 99: aim skill 60 and risk 30 give 60.
			int hitChance = Fixed.clamp(aimSkill - plan.risk + aimSkill / 2, 10, 99);
			// a failed roll (or the break) scatters the aim point, power and spin
			if (randomInRange(0, 100) > hitChance || isBreakShot()) {
				int missX = randomSpinRaw(spreadScale, aimSkill << 16, true);
				int missY = randomSpinRaw(spreadScale, aimSkill << 16, true);
				aimTarget[0] += missX;
				aimTarget[1] += missY;
				int powerSkill = RivalSelectScreen.interpolateStat(aiLevel, 0, difficulty);
				int spinSkill = RivalSelectScreen.interpolateStat(aiLevel, 1, difficulty);
				// A negative skill is shifted by its size and then negated, so the shift never
				// works on a negative value; the same spin error is added to both spin axes.
				powerError = randomSpinRaw(21845, powerSkill < 0 ? -(-powerSkill << 16) : powerSkill << 16, false);
				spinError = randomSpinRaw(21845, spinSkill < 0 ? -(-spinSkill << 16) : spinSkill << 16, false);
			}
			Vec.sub(aimDir, aimTarget, ballPos[0]);
			Vec.normalize(aimDir, aimDir);
			int power = Fixed.clamp(plan.power + powerError, 0, 65536);
			shoot(aimDir, power, plan.spinX + spinError, plan.spinY + spinError);
		} else {
			shootAtAngle(0, 32768, 0, 0);
		}
		Display.clearKeys();
		Application.shotStartTime = System.currentTimeMillis();
		ShotInfo.requestState(5);
	}

	/**
	 * For each ball in mask, tries three rays from the cue ball: at its centre and at two points
	 * offset sideways from it by LINE_WIDTH - 16384. It returns true as soon as one ray's first
	 * ball is that ball, and false for an empty mask.
	 */
	public final boolean isPathClear(int mask) {
		int[] cue = ballPos[0];
		for (int i = 0; i < ballCount; i++) {
			if ((mask & 1 << i) != 0) {
				int[] ball = ballPos[i];
				Vec.sub(tmpDir, ball, cue);
				Vec.normalize(tmpDir, tmpDir);
				if (findFirstBallOnRay(ballPos, cue, tmpDir, tmpHit, onTableMask) == i)
					return true;
				Vec.scale(tmpDir, tmpDir, TableLayout.LINE_WIDTH - 16384);
				tmpLeft[0] = -tmpDir[1];
				tmpLeft[1] = tmpDir[0];
				Vec.add(tmpLeft, tmpLeft, ball);
				Vec.sub(tmpLeft, tmpLeft, cue);
				Vec.normalize(tmpLeft, tmpLeft);
				if (findFirstBallOnRay(ballPos, cue, tmpLeft, tmpHit, onTableMask) == i)
					return true;
				tmpRight[0] = tmpDir[1];
				tmpRight[1] = -tmpDir[0];
				Vec.add(tmpRight, tmpRight, ball);
				Vec.sub(tmpRight, tmpRight, cue);
				Vec.normalize(tmpRight, tmpRight);
				if (findFirstBallOnRay(ballPos, cue, tmpRight, tmpHit, onTableMask) == i)
					return true;
			}
		}
		return false;
	}

	/**
	 * Starts the cue ball: its speed is power times maxCueSpeed, and both spins are also scaled by
	 * power, so soft shots carry less spin; side spin is negated. All per-shot bookkeeping is
	 * reset, the legal masks are snapshotted before anything moves, and updateTouching records
	 * clusters for spreadCollision.
	 */
	public final void initBall(int[] dir, int power, int spinX, int spinY) {
		int speed = Fixed.mul(power, Physics.maxCueSpeed);
		int sideSpin = Fixed.mul(spinX, power);
		int topSpin = Fixed.mul(spinY, power);
		ballDir[0][0] = ballVel[0][0] = dir[0];
		ballDir[0][1] = ballVel[0][1] = dir[1];
		ballVel[0][2] = 0;
		ballVel[0][0] = Fixed.mul(ballVel[0][0], speed);
		ballVel[0][1] = Fixed.mul(ballVel[0][1], speed);
		ballSpin[0][0] = Fixed.mul(-sideSpin, Physics.maxSpin);
		ballSpin[0][1] = Fixed.mul(topSpin, Physics.maxSpin);
		shotOrigin[0] = ballPos[0][0];
		shotOrigin[1] = ballPos[0][1];
		contactBall = 0;
		firstPocketed = -1;
		lastHitBall = 0;
		unsimulatedTime = 0;
		shotResult = 0;
		shotType = 0;
		simulatedMs = 0;
		movingMask = 1;
		rollingMask = 0;
		pendingMask = 1;
		cushionMask = 0;
		objectHitMask = 0;
		railMask = 0;
		firstCushionSide = -1;
		hintCount = 0;
		hintIndex = 0;
		hintTimer = 0;
		// Full power 65536 gives 32768 and power 0 gives 98304.
		shotLimit = 65536 - power + 32768;
		collisionMask = 0;
		legalMask = legalBalls();
		lastLegalMask = getFilteredLive();
		pottedPocket = -1;
		refreshOnMask();
		updateTouching();
	}

	/**
	 * Returns the nearest ball (by centre distance) ahead of the ray and within LINE_WIDTH of it,
	 * skipping the cue ball, and writes the contact point to hit when hit is not null; -1 if none
	 * lies closer than 16777216.
	 */
	public static final int findFirstBallOnRay(int[][] balls, int[] origin, int[] dir, int[] hit, int mask) {
		int best = 16777216;
		int found = -1;
		for (int i = 1; i < ballCount; i++) {
			if ((mask & 1 << i) != 0) {
				int[] ball = balls[i];
				Vec.sub(toBall, ball, origin);
				Vec.normalize(toBall, toBall);
				int dist;
				if (Vec.dot(toBall, dir) > 0 && rayHitsBall(hitPoint, origin, dir, ball)
						&& (dist = Vec.distance(origin, ball)) < best) {
					best = dist;
					found = i;
					if (hit != null) {
						hit[0] = hitPoint[0];
						hit[1] = hitPoint[1];
					}
				}
			}
		}
		return found;
	}

	/**
	 * Finds the point on the ray nearest the ball centre using a perpendicular normal; when it
	 * lies within LINE_WIDTH, TableLayout.reflectBall writes the contact point into out.
	 */
	public static final boolean rayHitsBall(int[] out, int[] origin, int[] dir, int[] ball) {
		normal[0] = -dir[1];
		normal[1] = dir[0];
		TableLayout.intersectSegment(closestPoint, origin, dir, ball, normal);
		if (Vec.distance(ball, closestPoint) < TableLayout.LINE_WIDTH) {
			TableLayout.reflectBall(out, origin, closestPoint, ball, TableLayout.HALF_LINE_WIDTH,
					TableLayout.HALF_LINE_WIDTH);
			return true;
		}
		return false;
	}

	/**
	 * Zeros motion, spin, direction and contact links for all 22 slots and resets the trace
	 * counters; positions are not touched.
	 */
	public final void clearTemp() {
		travelTime = 0;
		lastTraceBall = -1;
		lastTracePos[0] = 0;
		lastTracePos[1] = 0;
		stuckCount = 0;
		for (int i = 0; i < 22; i++) {
			ballContacts[i] = 0;
			ballSpin[i][0] = 0;
			ballSpin[i][1] = 0;
			ballVel[i][0] = 0;
			ballVel[i][1] = 0;
			ballVel[i][2] = 0;
			ballDir[i][0] = 0;
			ballDir[i][1] = 0;
		}
	}

	/**
	 * Writes back positions saved by traceBall, but only for balls still on the table, then clears
	 * the save set and all motion.
	 */
	public final void restoreSavedPositions() {
		for (int i = 0; i < 22; i++) {
			if ((dirtySaved & 1 << i) != 0 && (onTableMask & 1 << i) != 0) {
				int[] pos = ballPos[i];
				int[] saved = tempPositions[i];
				pos[0] = saved[0];
				pos[1] = saved[1];
				pos[2] = TableLayout.HALF_LINE_WIDTH;
			}
		}
		dirtySaved = 0;
		clearTemp();
	}

	/**
	 * Advances one ball to its next event as a what-if step and returns the index of a ball hit,
	 * -1 for a cushion, -3 when the slide phase ends, or -2 when it stops, leaves the table or
	 * gets stuck. Only when dryRun is false does it add travel time, bounce balls and bend spin.
	 */
	public final int traceBall(int ball, boolean dryRun) {
		if ((dirtySaved & 1 << ball) == 0) {
			int[] pos = ballPos[ball];
			int[] saved = tempPositions[ball];
			saved[0] = pos[0];
			saved[1] = pos[1];
			dirtySaved |= 1 << ball;
		}
		if (isOffTable(ball))
			return -2;
		if (ball != lastTraceBall) {
			lastTraceBall = ball;
			stuckCount = 0;
		} else if (Vec.distanceSq(lastTracePos, ballPos[ball]) <= stuckDistSq) {
			stuckCount++;
			if (stuckCount > 20)
				return -2;
		} else {
			stuckCount = 0;
		}
		lastTracePos[0] = ballPos[ball][0];
		lastTracePos[1] = ballPos[ball][1];
		int[] pos = ballPos[ball];
		int[] spin = ballSpin[ball];
		int[] vel = ballVel[ball];
		// speed is the length of vel and traceDir its unit direction.
		int speed = Vec.normalize(traceDir, vel);
		int alignment = Vec.dot(ballDir[ball], traceDir);
		if (Fixed.abs(alignment) >= alignThreshold)
			Vec.scale(vel, vel, velocityDamping);
		if (speed == 0)
			return -2;
		// By default the ball runs its full stopping distance and time, and the result -2 means it
		// comes to rest.
		int distance = Physics.stopDistance(speed, spin[1]);
		int time = Physics.stopTime(speed, spin[1]);
		int result = -2;
		// still sliding: advance only until the ball starts rolling
		if (Fixed.abs(alignment) < alignThreshold) {
			time = Fixed.min(8192, Physics.slideTime(speed, spin[1]));
			result = -3;
			int friction = Fixed.mul(Physics.slideFriction, time);
			int spinDiff = spin[1] - Physics.rollingSpin(speed);
			int sign = spinDiff > 0 ? 1 : spinDiff < 0 ? -1 : 0;
			Vec.addScaled(vel, vel, ballDir[ball], friction * sign);
			int newSpeed = Vec.normalize(traceNewDir, vel);
			distance = Fixed.min(distance, Fixed.mulPrecise(time, (speed + newSpeed) / 2));
			spin[1] = Physics.reduceWithRate(spin[1], speed, time, Physics.slideFriction);
			spin[0] = Physics.clampStep(spin[0], time, Physics.sideSpinDecay);
			// If friction turned the velocity round, the top spin flips; if spin passed the
			// rolling value, the ball takes its velocity as direction and rolls.
			if (Vec.dot(traceDir, traceNewDir) < 0) {
				spin[1] = -spin[1];
			} else {
				int rolling = Physics.rollingSpin(newSpeed);
				if (sign != (spin[1] - rolling > 0 ? 1 : spin[1] - rolling < 0 ? -1 : 0)) {
					Vec.normalize(ballDir[ball], vel);
					spin[1] = rolling;
				}
			}
			traceDir[0] = traceNewDir[0];
			traceDir[1] = traceNewDir[1];
		}
		// findNearestBall shortens traceEnd to the contact point when it finds a ball on the way.
		Vec.addScaled(traceEnd, pos, traceDir, distance);
		int hit = findNearestBall(pos, traceEnd, 0);
		if (hit != -1) {
			int dx = pos[0] - traceEnd[0];
			int dy = pos[1] - traceEnd[1];
			// A ball hit near the table edge is ignored when a cushion comes first along the path.
			if (Fixed.abs(dx) < distance && Fixed.abs(dy) < distance) {
				int travelled = Vec.distance(pos, traceEnd);
				if ((traceEnd[0] < -TableLayout.X_SAFE_LIMIT + 64 || traceEnd[0] > TableLayout.X_SAFE_LIMIT - 64
						|| traceEnd[1] < -TableLayout.Y_SAFE_LIMIT + 64 || traceEnd[1] > TableLayout.Y_SAFE_LIMIT - 64)
						&& TableLayout.advanceToCushion(tracePrev, pos, traceDir) != -1
						&& Vec.distance(pos, tracePrev) < travelled)
					hit = -1;
				if (travelled < distance && hit != -1) {
					pos[0] = traceEnd[0];
					pos[1] = traceEnd[1];
					if (!dryRun) {
						travelTime += Physics.advanceDistance(vel, spin, ballDir[ball], travelled);
						bounceBalls(ball, hit);
						Vec.normalize(ballDir[hit], ballVel[hit]);
					}
					return hit;
				}
			}
		}
		// For a cushion hit the ball stops 16384 short and resolveBallPosition bounces it; if that
		// fails, the ball is left at the far point, stopped, and put back at tracePrev with -2 if
		// that point is off the table.
		if (hit == -1 && TableLayout.advanceToCushion(traceEnd, pos, traceDir) != -1) {
			int dx = pos[0] - traceEnd[0];
			int dy = pos[1] - traceEnd[1];
			int travelled;
			if (Fixed.abs(dx) < distance && Fixed.abs(dy) < distance
					&& (travelled = Vec.distance(pos, traceEnd)) < distance) {
				Vec.addScaled(tracePrev, pos, traceDir, travelled + TableLayout.MARGIN * 2);
				Vec.addScaled(traceEnd, pos, traceDir, Fixed.max(travelled + 16384, distance));
				Vec.addScaled(pos, pos, traceDir, travelled - 16384);
				if (TableLayout.resolveBallPosition(pos, cushionTangent, pos, traceEnd) != -1) {
					if (!dryRun) {
						travelTime += Physics.advanceDistance(vel, spin, ballDir[ball], travelled);
						spin[0] = Physics.cushionBounce(spin[0], vel, cushionTangent);
						Vec.normalize(ballDir[ball], vel);
					}
				} else {
					pos[0] = traceEnd[0];
					pos[1] = traceEnd[1];
					vel[0] = 0;
					vel[1] = 0;
					if (isOffTable(ball)) {
						pos[0] = tracePrev[0];
						pos[1] = tracePrev[1];
						return -2;
					}
				}
				return -1;
			}
		}
		Vec.addScaled(pos, pos, traceDir, distance);
		// Only a full stop zeros the velocity; a finished slide keeps it for the next call.
		if (result == -2) {
			vel[0] = 0;
			vel[1] = 0;
		}
		travelTime += time;
		return result;
	}

	/**
	 * Starts a ball falling: it is lowered below resting height so simulateStep stops applying
	 * friction and collisions to it, and sinks until it passes -dropDepth; object balls are also
	 * marked in railMask.
	 */
	private static void dropIntoPocket(int ball) {
		ballVel[ball][0] = 0;
		ballVel[ball][1] = 0;
		ballVel[ball][2] = -3145728;
		ballPos[ball][2] = TableLayout.HALF_LINE_WIDTH - 4096;
		if (ball > 0)
			railMask |= 1 << ball;
	}

	/**
	 * Returns the lowest-indexed ball in mask and not in exclude that lies within nearBallDistance
	 * of point, reading positions from ballPos; the box test avoids the square root for far balls.
	 */
	public static final int findBallNear(int[][] balls, int[] point, int mask, int exclude) {
		for (int i = 0; i < ballCount; i++) {
			if ((mask & 1 << i) != 0 && (exclude & 1 << i) == 0) {
				int[] ball = ballPos[i];
				int dx = Fixed.abs(point[0] - ball[0]);
				int dy = Fixed.abs(point[1] - ball[1]);
				if (dx < nearBallDistance && dy < nearBallDistance && Vec.distance(point, ball) < nearBallDistance)
					return i;
			}
		}
		return -1;
	}

	public final boolean isTouching(int[] first, int[] second) {
		int dx = Fixed.abs(first[0] - second[0]);
		int dy = Fixed.abs(first[1] - second[1]);
		if (dx < touchDistance && dy < touchDistance && Vec.distance(first, second) < touchDistance)
			return true;
		return false;
	}

	/**
	 * Rebuilds each on-table ball's set of touching neighbours; balls off the table get an empty
	 * set.
	 */
	public final void updateTouching() {
		for (int i = 0; i < ballCount; i++) {
			touchingMasks[i] = 0;
			if ((onTableMask & 1 << i) != 0) {
				int[] pos = ballPos[i];
				for (int other = 0; other < ballCount; other++) {
					if ((onTableMask & 1 << other) != 0 && i != other && isTouching(pos, ballPos[other]))
						touchingMasks[i] |= 1 << other;
				}
			}
		}
	}

	/**
	 * Moves point away from every on-table ball except skip until it is clear by at least
	 * LINE_WIDTH + 32768, making up to 100 passes. A point within 16 of a centre gets a random
	 * direction. At a distance of LINE_WIDTH - 10000, overlap is -42768, so the point moves 42768
	 * outward.
	 */
	public final void pushOutOfBall(int[] point, int skip) {
		int attempts = 100;
		boolean moved;
		do {
			moved = false;
			for (int i = 0; i < ballCount; i++) {
				if ((onTableMask & 1 << i) != 0 && skip != i) {
					Vec.sub(sepVec, point, ballPos[i]);
					if (sepVec[0] > -16 && sepVec[0] < 16 && sepVec[1] > -16 && sepVec[1] < 16) {
						sepVec[0] = randomInRange(-65536, 65536);
						sepVec[1] = randomInRange(-65536, 65536);
					}
					int dist;
					if (Fixed.abs(sepVec[0]) < TableLayout.LINE_WIDTH && Fixed.abs(sepVec[1]) < TableLayout.LINE_WIDTH
							&& (dist = Vec.normalize(sepVec, sepVec)) < TableLayout.LINE_WIDTH) {
						int overlap = dist - (TableLayout.LINE_WIDTH + 32768);
						Vec.addScaled(point, point, sepVec, -overlap);
						moved = true;
					}
				}
			}
		} while (moved && --attempts > 0);
	}

	/**
	 * Pushes apart any pair closer than overlapLimit, half each way so their centres end
	 * LINE_WIDTH apart, and keeps each inside the cushions. Pairs already linked by contact bounce
	 * again only when one moves and the faster still heads toward the slower; other pairs always
	 * bounce, faster into slower.
	 */
	public final void separateBalls() {
		for (int i = 0; i < ballCount; i++) {
			if ((onTableMask & 1 << i) != 0) {
				int[] pos = ballPos[i];
				for (int other = 0; other < ballCount; other++) {
					if ((onTableMask & 1 << other) != 0 && i != other) {
						int[] otherPos = ballPos[other];
						int dx = Fixed.abs(pos[0] - otherPos[0]);
						int dy = Fixed.abs(pos[1] - otherPos[1]);
						if (dx < overlapLimit && dy < overlapLimit) {
							Vec.sub(sepVec, pos, otherPos);
							int dist;
							if ((dist = Vec.normalize(sepVec, sepVec)) < overlapLimit) {
								int push = (dist - TableLayout.LINE_WIDTH) / 2;
								tmpPos[0] = pos[0];
								tmpPos[1] = pos[1];
								Vec.addScaled(pos, pos, sepVec, -push);
								TableLayout.resolveBallPosition(pos, cushionTangent, tmpPos, pos);
								tmpPos[0] = otherPos[0];
								tmpPos[1] = otherPos[1];
								Vec.addScaled(otherPos, otherPos, sepVec, push);
								TableLayout.resolveBallPosition(otherPos, cushionTangent, tmpPos, otherPos);
								if ((ballContacts[i] & 1 << other) != 0 && (ballContacts[other] & 1 << i) != 0) {
									int speedA = Vec.normalize(dirA, ballVel[i]);
									int speedB = Vec.normalize(dirB, ballVel[other]);
									if (speedA >= 1024 || speedB >= 1024) {
										if (speedA < speedB) {
											Vec.sub(dirA, ballPos[other], ballPos[i]);
											Vec.normalize(dirA, dirA);
										} else {
											Vec.sub(dirB, ballPos[i], ballPos[other]);
											Vec.normalize(dirB, dirB);
										}
										if (Vec.dot(dirA, dirB) < 0) {
											if (speedA > speedB)
												bounceBalls(i, other);
											else
												bounceBalls(other, i);
										}
									}
								} else if (Vec.normalize(dirA, ballVel[i]) > Vec.normalize(dirB, ballVel[other])) {
									bounceBalls(i, other);
								} else {
									bounceBalls(other, i);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Drops a contact link when the other ball is off the table, when both balls are nearly at
	 * rest and still close, or when they are farther apart than contactRange.
	 */
	public final void pruneContacts(int ball) {
		boolean resting = ballVel[ball][0] > -16 && ballVel[ball][0] < 16 && ballVel[ball][1] > -16
				&& ballVel[ball][1] < 16;
		int[] pos = ballPos[ball];
		for (int other = 0; other < ballCount; other++) {
			if ((ballContacts[ball] & 1 << other) != 0) {
				if ((onTableMask & 1 << other) != 0 && ball != other) {
					int[] otherPos = ballPos[other];
					int dx = Fixed.abs(pos[0] - otherPos[0]);
					int dy = Fixed.abs(pos[1] - otherPos[1]);
					if (dx <= contactRange && dy <= contactRange) {
						if (resting && ballVel[other][0] > -16 && ballVel[other][0] < 16 && ballVel[other][1] > -16
								&& ballVel[other][1] < 16)
							ballContacts[ball] &= ~(1 << other);
					} else {
						Vec.sub(sepVec, pos, otherPos);
						if (Vec.normalize(sepVec, sepVec) > contactRange)
							ballContacts[ball] &= ~(1 << other);
					}
				} else {
					ballContacts[ball] &= ~(1 << other);
				}
			}
		}
	}

	/**
	 * Checked only near the edges: off when past the outer limits or inside any pocket's radius.
	 */
	public final boolean isOffTable(int ball) {
		int[] pos = ballPos[ball];
		if (Fixed.abs(pos[0]) > TableLayout.X_LIMIT - TableLayout.HALF_LINE_WIDTH - TableLayout.MARGIN
				|| Fixed.abs(pos[1]) > TableLayout.Y_LIMIT - TableLayout.HALF_LINE_WIDTH - TableLayout.MARGIN) {
			if (Fixed.abs(pos[0]) > TableLayout.X_LIMIT || Fixed.abs(pos[1]) > TableLayout.Y_LIMIT)
				return true;
			for (int i = 0; i < 6; i++) {
				Vec.sub(pocketDelta, TableLayout.POCKET_CENTRES[i], pos);
				int radius = TableLayout.POCKET_CENTRES[i][2];
				if (Vec.normalize(pocketDelta, pocketDelta) < radius)
					return true;
			}
		}
		return false;
	}

	/**
	 * Pulls a ball back toward the nearest pocket until it is at least HALF_LINE_WIDTH inside the
	 * pocket radius; at distance equal to radius it moves HALF_LINE_WIDTH closer. With no pocket
	 * found it is clamped to the table limits.
	 */
	public final void clampToTable(int ball) {
		int[] pos = ballPos[ball];
		int best = 16777216;
		int nearest = -1;
		for (int i = 0; i < 6; i++) {
			Vec.sub(pocketDelta, TableLayout.POCKET_CENTRES[i], pos);
			int dx = Fixed.abs(pocketDelta[0]);
			int dy = Fixed.abs(pocketDelta[1]);
			int dist;
			if (dx < best && dy < best && (dist = Vec.normalize(pocketDelta, pocketDelta)) < best) {
				best = dist;
				nearest = i;
			}
		}
		if (nearest == -1) {
			pos[0] = Fixed.clamp(pos[0], -TableLayout.X_LIMIT, TableLayout.X_LIMIT);
			pos[1] = Fixed.clamp(pos[1], -TableLayout.Y_LIMIT, TableLayout.Y_LIMIT);
			return;
		}
		int radius = TableLayout.POCKET_CENTRES[nearest][2];
		Vec.sub(pocketDelta, TableLayout.POCKET_CENTRES[nearest], pos);
		int dist;
		if ((dist = Vec.normalize(pocketDelta, pocketDelta)) > radius - TableLayout.HALF_LINE_WIDTH) {
			int push = dist - radius + TableLayout.HALF_LINE_WIDTH;
			Vec.addScaled(pos, pos, pocketDelta, push);
		}
	}

	/**
	 * Inside the limits, a ball within reach of a pocket drops if it is deep enough in, otherwise
	 * it is pulled toward the pocket by pocketPull * dt; a ball already dropping stops moving
	 * sideways. Outside the limits a resting ball drops and is clamped, and a dropping ball stops.
	 */
	public final void applyCushion(int ball, int dt) {
		int[] pos = ballPos[ball];
		int[] vel = ballVel[ball];
		if (Fixed.abs(pos[0]) <= TableLayout.X_LIMIT && Fixed.abs(pos[1]) <= TableLayout.Y_LIMIT) {
			for (int i = 0; i < 6; i++) {
				Vec.sub(pocketDelta, TableLayout.POCKET_CENTRES[i], pos);
				int reach = TableLayout.POCKET_CENTRES[i][2] + 32768;
				int dx = Fixed.abs(pocketDelta[0]);
				int dy = Fixed.abs(pocketDelta[1]);
				int dist;
				if (dx < reach && dy < reach && (dist = Vec.normalize(pocketDelta, pocketDelta)) < reach) {
					if (ballPos[ball][2] == TableLayout.HALF_LINE_WIDTH) {
						if (dist < reach - TableLayout.HALF_LINE_WIDTH) {
							dropIntoPocket(ball);
						} else {
							int pull = Fixed.mul(Physics.pocketPull, dt);
							Vec.addScaled(vel, vel, pocketDelta, pull);
						}
					} else {
						vel[0] = 0;
						vel[1] = 0;
					}
				}
			}
			return;
		}
		if (pos[2] == TableLayout.HALF_LINE_WIDTH) {
			dropIntoPocket(ball);
			clampToTable(ball);
			return;
		}
		ballVel[ball][0] = 0;
		ballVel[ball][1] = 0;
	}

	/**
	 * Advances every on-table ball by dt. Balls below 16 in every velocity part and in top spin
	 * are stopped; others take friction while on the cloth, move, and are checked for potting,
	 * ball collisions along their path and cushions. Returns true when any collision or cushion
	 * bounce happened.
	 */
	public final boolean simulateStep(int dt) {
		movingMask = 0;
		boolean collided = false;
		boolean railHit = false;
		for (int i = 0; i < ballCount; i++) {
			if ((onTableMask & 1 << i) != 0) {
				int[] pos = ballPos[i];
				int[] vel = ballVel[i];
				int[] spin = ballSpin[i];
				if (vel[0] > -16 && vel[0] < 16 && vel[1] > -16 && vel[1] < 16 && vel[2] > -16 && vel[2] < 16
						&& spin[1] > -16 && spin[1] < 16) {
					spin[0] = 0;
					ballDir[i][0] = 0;
					ballDir[i][1] = 0;
				} else {
					movingMask |= 1 << i;
					if (pos[2] == TableLayout.HALF_LINE_WIDTH) {
						if (Physics.applyFriction(dt, vel, spin, ballDir[i], (rollingMask & 1 << i) != 0))
							rollingMask |= 1 << i;
						else
							rollingMask &= ~(1 << i);
					}
					tmpPos[0] = pos[0];
					tmpPos[1] = pos[1];
					Vec.advance(pos, pos, vel, dt);
					if (pos[2] < -dropDepth) {
						pocketBall(i);
						vel[0] = vel[1] = vel[2] = 0;
						movingMask &= ~(1 << i);
					} else {
						int other;
						if (ballPos[i][2] == TableLayout.HALF_LINE_WIDTH && (other = findNearestBall(tmpPos, pos, i)) != -1) {
							collided = true;
							bounceBalls(i, other);
							// Only the cue ball sets the first contact; after that each ball hit
							// by the last-hit ball becomes lastHitBall.
							if (i == 0 && contactBall == 0) {
								contactBall = other;
								lastHitBall = other;
								movingMask |= 1 << contactBall;
								ShotInfo.resetStrengthTimer();
							} else if (i == lastHitBall) {
								lastHitBall = other;
								ShotInfo.resetStrengthTimer();
							}
							if (i != 0 && other != 0) {
								objectHitMask |= 1 << i;
								objectHitMask |= 1 << other;
							}
						}
						if ((Fixed.abs(pos[0]) >= TableLayout.X_SAFE_LIMIT || Fixed.abs(pos[1]) >= TableLayout.Y_SAFE_LIMIT)
								&& TableLayout.resolveBallPosition(pos, cushionTangent, tmpPos, pos) != -1) {
							// Cushion hits count toward the rules only after the cue ball has
							// touched a ball.
							if (contactBall > 0) {
								cushionMask |= 1 << i;
								railMask |= 1 << i;
								if (firstCushionSide == -1)
									firstCushionSide = TableLayout.nearestSideIndex(pos);
							}
							spin[0] = Physics.cushionBounce(spin[0], vel, cushionTangent);
							rollingMask |= 1 << i;
							railHit = true;
						}
						if (Fixed.abs(pos[0]) >= TableLayout.X_SAFE_LIMIT || Fixed.abs(pos[1]) >= TableLayout.Y_SAFE_LIMIT)
							applyCushion(i, dt);
					}
				}
				if (ballContacts[i] != 0)
					pruneContacts(i);
			}
		}
		// separateBalls runs once after all balls have moved, so overlaps created this step are
		// fixed before the next.
		pendingMask |= movingMask;
		separateBalls();
		if (!collided && !railHit)
			return false;
		return true;
	}

	/**
	 * Sweeps from toward to and returns the first on-cloth ball the path meets, skipping skip and
	 * balls still in contact with it. Each hit shortens to to the contact point, so later
	 * candidates must be closer; callers see to changed.
	 */
	public final int findNearestBall(int[] from, int[] to, int skip) {
		int found = -1;
		boolean dirPending = true;
		int minX = Fixed.min(from[0], to[0]) - TableLayout.LINE_WIDTH;
		int minY = Fixed.min(from[1], to[1]) - TableLayout.LINE_WIDTH;
		int maxX = Fixed.max(from[0], to[0]) + TableLayout.LINE_WIDTH;
		int maxY = Fixed.max(from[1], to[1]) + TableLayout.LINE_WIDTH;
		int best;
		// A sweep box of 8388608 or more on either side starts best at Integer.MAX_VALUE instead
		// of the squared length.
		if (maxX - minX < 8388608 && maxY - minY < 8388608)
			best = Vec.distanceSq(from, to);
		else
			best = Integer.MAX_VALUE;
		for (int i = 0; i < ballCount; i++) {
			int[] ball = ballPos[i];
			if (i != skip && (onTableMask & 1 << i) != 0 && ball[2] == TableLayout.HALF_LINE_WIDTH
					&& (ballContacts[i] & 1 << skip) == 0 && ball[0] > minX && ball[0] < maxX && ball[1] > minY
					&& ball[1] < maxY) {
				if (dirPending) {
					Vec.sub(rayDir, to, from);
					Vec.normalize(rayDir, rayDir);
					dirPending = false;
				}
				int dist;
				if (rayHitsBall(rayHit, from, rayDir, ball) && (dist = Vec.distanceSq(from, rayHit)) < best) {
					best = dist;
					found = i;
					to[0] = rayHit[0];
					to[1] = rayHit[1];
				}
			}
		}
		return found;
	}

	/**
	 * After source strikes target, passes target's new velocity to the balls it was touching at
	 * shot start that lie ahead of its motion. One such ball gets an ordinary collision; several
	 * share the velocity in proportion to 1/dotSum, and each collision's change is added back to
	 * target. Links used are cleared so each is used once.
	 */
	public final void spreadCollision(int source, int target) {
		touchingMasks[target] &= ~(1 << source);
		touchingMasks[source] &= ~(1 << target);
		int count = 0;
		int dotSum = 0;
		int group = 0;
		Vec.normalize(velDir, ballVel[target]);
		for (int i = 0; i < ballCount; i++) {
			if ((touchingMasks[target] & 1 << i) != 0 && target != source) {
				if (isTouching(ballPos[i], ballPos[target])) {
					Vec.sub(neighbourDir, ballPos[i], ballPos[target]);
					Vec.normalize(neighbourDir, neighbourDir);
					int dot;
					if ((dot = Vec.dot(velDir, neighbourDir)) > 0) {
						dotSum += dot;
						count++;
						group |= 1 << i;
					}
				} else {
					touchingMasks[target] &= ~(1 << i);
					touchingMasks[i] &= ~(1 << target);
				}
			}
		}
		if (count > 0) {
			if (count == 1) {
				for (int i = 0; i < ballCount; i++) {
					if ((group & 1 << i) != 0) {
						Physics.collide(ballVel[target], ballVel[i], ballPos[target], ballPos[i], ballSpin[target][1]);
						touchingMasks[target] &= ~(1 << i);
						touchingMasks[i] &= ~(1 << target);
					}
				}
				return;
			}
			// share the velocity among all balls the moving ball presses against
			int share = Fixed.div(65536, dotSum);
			Vec.scale(sharedVel, ballVel[target], share);
			for (int i = 0; i < ballCount; i++) {
				if ((group & 1 << i) != 0) {
					partVel[0] = sharedVel[0];
					partVel[1] = sharedVel[1];
					partVel[2] = sharedVel[2];
					Physics.collide(partVel, ballVel[i], ballPos[target], ballPos[i], ballSpin[target][1]);
					Vec.sub(velDelta, partVel, sharedVel);
					Vec.add(ballVel[target], ballVel[target], velDelta);
					touchingMasks[target] &= ~(1 << i);
					touchingMasks[i] &= ~(1 << target);
				}
			}
		}
	}

	/**
	 * Collides two balls, scales the striker's velocity by ballRestitution, spreads the impact
	 * through a touching cluster and swaps spin. Both balls are marked in contact and as no longer
	 * rolling; errors thrown by spreadCollision are printed and the step carries on.
	 */
	public final void bounceBalls(int first, int second) {
		Physics.collide(ballVel[first], ballVel[second], ballPos[first], ballPos[second], ballSpin[first][1]);
		Vec.scale3(ballVel[first], ballVel[first], Physics.ballRestitution);
		if (touchingMasks[second] != 0) {
			try {
				spreadCollision(first, second);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Physics.exchangeSpin(ballSpin[first], ballSpin[second]);
		ballContacts[first] |= 1 << second;
		ballContacts[second] |= 1 << first;
		rollingMask &= ~(1 << second | 1 << first);
	}

	/**
	 * Runs the physics in fixed slices of 3276 and carries the remainder. Each frame adds at most
	 * 6553, so with nothing left over a full frame gives two slices (6553, then 3277, leaving 1).
	 * When everything stops, traces are undone and the turn is scored, or with restartPending the
	 * shot is replayed from state 2.
	 */
	public final void tickSimulation() {
		int delta = Application.frameDelta;
		if (state == 7 && ShotInfo.demoMode)
			delta = Fixed.mul(delta, demoSpeed);
		unsimulatedTime += Fixed.min(delta, 6553);
		while (unsimulatedTime > 3276) {
			simulatedMs += 3276;
			boolean moved = simulateStep(3276);
			GameApp.gameScene.advance(3276);
			unsimulatedTime -= 3276;
			if (moved)
				ShotInfo.needsRedraw = true;
		}
		if (movingMask == 0) {
			restoreSavedPositions();
			if (state == 7) {
				if (gameMode == 5 || !ShotInfo.isDemoDone()) {
					playTurn();
					if (ShotInfo.demoMode) {
						ShotInfo.demoMode = false;
						frameCount = 0;
						return;
					}
				}
			} else {
				if (restartPending) {
					restartPending = false;
					changeState(2);
					return;
				}
				playTurn();
			}
		}
	}

	/**
	 * Interest score for a moving ball: its speed relative to maxCueSpeed times 196608, plus
	 * 327680 for the last ball hit and 393216 if findPocketFor sees it heading for a pocket.
	 */
	private int ballInterest(int ball) {
		int score = Fixed.mul(Fixed.div(Vec.length(ballVel[ball]), Physics.maxCueSpeed), 196608);
		if (ball == lastHitBall)
			score += 327680;
		if (findPocketFor(ball, 327680) != -1)
			score += 393216;
		return score;
	}

	/**
	 * Returns the moving ball with the highest interest, keeping the lower index on ties, or 0
	 * when nothing moves.
	 */
	public final int pickBestBall() {
		if (movingMask == 0)
			return 0;
		int mask = movingMask;
		int bestScore = -65536;
		int best = 0;
		int ball = -1;
		while ((ball = Fixed.nextBit(mask, ball)) != -1) {
			int score;
			if ((score = ballInterest(ball)) > bestScore) {
				bestScore = score;
				best = ball;
			}
		}
		return best;
	}

	/**
	 * Projects the ball's flat velocity for the given time, finds the nearest of the four cushion
	 * lines it crosses within that reach, and returns the pocket zone of that crossing if the
	 * pocket lies within 786432 of it, else -1.
	 */
	public static final int findPocketFor(int ball, int time) {
		velocity3[0] = ballVel[ball][0];
		velocity3[1] = ballVel[ball][1];
		velocity3[2] = 0;
		int[] pos = ballPos[ball];
		int reach = Fixed.mul(Vec.normalize(velocity3, velocity3), time);
		boolean found = false;
		int nearest = reach;
		for (int i = 0; i < 4; i++) {
			int dist;
			if (TableLayout.intersectSegment(segHit, pos, velocity3, cushionSegments[i][0], cushionSegments[i][1])
					&& (dist = Fixed.max(Fixed.abs(pos[0] - segHit[0]), Fixed.abs(pos[1] - segHit[1]))) < nearest) {
				nearest = dist;
				bestHit[0] = segHit[0];
				bestHit[1] = segHit[1];
				found = true;
			}
		}
		if (found) {
			int range = 786432;
			int pocket = TableLayout.zoneOf(bestHit);
			if (Vec.distance(TableLayout.POCKET_DATA[pocket], bestHit) < range)
				return pocket;
		}
		return -1;
	}

	/**
	 * Used only as the starting buffer size; ByteArrayOutputStream grows as needed. With 22 balls
	 * it is (2 + 44 + 10) * 4 = 224 bytes.
	 */
	public final int getSaveSize() {
		return (2 + 2 * ballCount + 5 + 5) * 4;
	}

	/**
	 * Writes balls, then scores, then aim; readState reads them back in the same order.
	 */
	public final byte[] serialize() {
		ByteArrayOutputStream out = new ByteArrayOutputStream(getSaveSize());
		DataOutputStream dataOut = new DataOutputStream(out);
		writeBalls(dataOut);
		writeScores(dataOut);
		writeAimState(dataOut);
		return out.toByteArray();
	}

	public final void deserialize(byte[] data) {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		readState(new DataInputStream(in));
		ShotInfo.needsRedraw = true;
	}

	public final void readState(DataInputStream stream) {
		readBalls(stream);
		readScores(stream);
		readAimState(stream);
	}

	/**
	 * Undoes any pending trace first so restoreSavedPositions cannot later overwrite the loaded
	 * positions; heights are reset because only x and y are stored.
	 */
	public final void readBalls(DataInputStream dataIn) {
		try {
			restoreSavedPositions();
			ballCount = dataIn.readInt();
			onTableMask = dataIn.readInt();
			rebuildMask();
			for (int i = 0; i < ballCount; i++) {
				ballPos[i][0] = dataIn.readInt();
				ballPos[i][1] = dataIn.readInt();
				ballPos[i][2] = TableLayout.HALF_LINE_WIDTH;
			}
			view.updatePositions(ballPos, onTableMask, onTableMask);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Field order must match writeScores. Flag bits are 1 colour turn, 2 break, 4 idle, 16 foul,
	 * 32 repositioning and 64 first turn; mode 2 ignores the foul and repositioning bits.
	 */
	public final void readScores(DataInputStream dataIn) {
		try {
			activePlayer = dataIn.readInt();
			scores[0] = dataIn.readInt();
			scores[1] = dataIn.readInt();
			targetBall = dataIn.readInt();
			ShotInfo.gameType = dataIn.readInt();
			playerScores[0] = dataIn.readInt();
			playerScores[1] = dataIn.readInt();
			savedFlag = dataIn.readBoolean();
			int flags = dataIn.readInt();
			colourTurn = (flags & 1) != 0;
			breakShotFlag = (flags & 2) != 0;
			idle = (flags & 4) != 0;
			foulFlag = (flags & 16) != 0;
			repositioningFlag = (flags & 32) != 0;
			firstTurnFlag = (flags & 64) != 0;
			if (gameMode == 2) {
				repositioningFlag = false;
				foulFlag = false;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		ShotInfo.updateFrameScores();
	}

	public final void writeScores(DataOutputStream dataOut) {
		try {
			dataOut.writeInt(activePlayer);
			dataOut.writeInt(scores[0]);
			dataOut.writeInt(scores[1]);
			dataOut.writeInt(targetBall);
			dataOut.writeInt(ShotInfo.gameType);
			dataOut.writeInt(playerScores[0]);
			dataOut.writeInt(playerScores[1]);
			// This boolean is read back into savedFlag, which changeState(1) turns into
			// ballInHandFlag again.
			dataOut.writeBoolean(ballInHandFlag);
			int flags = 0;
			if (colourTurn) {
				flags = 1;
			}
			if (breakShotFlag) {
				flags |= 2;
			}
			if (idle) {
				flags |= 4;
			}
			if (foulFlag) {
				flags |= 16;
			}
			if (repositioningFlag) {
				flags |= 32;
			}
			if (firstTurnFlag) {
				flags |= 64;
			}
			dataOut.writeInt(flags);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public final void writeBalls(DataOutputStream dataOut) {
		try {
			dataOut.writeInt(ballCount);
			dataOut.writeInt(onTableMask);
			for (int i = 0; i < ballCount; i++) {
				dataOut.writeInt(ballPos[i][0]);
				dataOut.writeInt(ballPos[i][1]);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Restores the last shot's direction, spin and power in the order writeAimState saves them.
	 */
	public final void readAimState(DataInputStream dataIn) {
		try {
			ShotInfo.cueVector[0] = dataIn.readInt();
			ShotInfo.cueVector[1] = dataIn.readInt();
			ShotInfo.cueSpinX = dataIn.readInt();
			ShotInfo.cueSpinY = dataIn.readInt();
			ShotInfo.cuePower = dataIn.readInt();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public final void writeAimState(DataOutputStream dataOut) {
		try {
			dataOut.writeInt(ShotInfo.cueVector[0]);
			dataOut.writeInt(ShotInfo.cueVector[1]);
			dataOut.writeInt(ShotInfo.cueSpinX);
			dataOut.writeInt(ShotInfo.cueSpinY);
			dataOut.writeInt(ShotInfo.cuePower);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
}
