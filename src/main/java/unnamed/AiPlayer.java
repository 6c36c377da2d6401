package unnamed;

// the computer opponent: Board.takeAiShot asks plan(onTableMask), hasShot() and bestShot();
// Board.setAiLevel tunes it with configure() from the chosen rival's stats
public final class AiPlayer {
	private static final int POT_MARGIN = 655360; // the object ball still runs 10.0 past the pocket
	// a safety passes the ball's centre at 0.92 or 0.5 ball widths, on either side
	private static final int[] CONTACTS = { -60293, -32768, 32768, 60293 };
	private static final int CUSHION_LOSS = 36864; // 0.75 * 0.75: the run left after a cushion
	private static final int NEAR_POCKET = 393216; // a cue ball this near a pocket may go in-off

	private static int accuracy = 100; // it goes for pots up to accuracy * 3 / 4 percent risk
	private static int maxCandidates = 15; // pots kept to choose from
	private static int spread = 2; // coarser search of the D with ball in hand
	private static int depth = 10; // 0..10: how surely it picks the easiest pot

	private ConstraintSolver view;
	private Board board;
	private ShotPlan[] plans = new ShotPlan[0];
	private int planCount;
	private ShotPlan best;
	private ShotPlan safety = new ShotPlan();
	private int safetyScore;
	private int tableMask;
	private int cueDist;
	private int potDist;
	private int cut;
	private int onMask;

	private static int[] cue = new int[2];
	private static int[] ghost = new int[2];
	private static int[] aim = new int[2];
	private static int[] potDir = new int[2];
	private static int[] hit = new int[2];
	private static int[] endPos = new int[2];
	private static int[] endDir = new int[2];
	private static int[] ballEnd = new int[2];
	private static int[] saved = new int[2];
	private static int[] safeAim = new int[2];
	private static int[] tangent = new int[2];
	private static int[] cushion = new int[2];

	public static final void configure(int acc, int candidates, int spr, int dep) {
		accuracy = acc;
		maxCandidates = Fixed.max(candidates, 1);
		spread = Fixed.clamp(spr, 1, 12);
		depth = Fixed.clamp(dep, 0, 10);
	}

	public final void init(ConstraintSolver solver, Board owner) {
		view = solver;
		board = owner;
	}

	public final boolean hasShot() {
		return best != null;
	}

	public final ShotPlan bestShot() {
		return best;
	}

	public final void plan(int ballMask) {
		if (plans.length != maxCandidates) {
			plans = new ShotPlan[maxCandidates];
			for (int i = 0; i < maxCandidates; i++)
				plans[i] = new ShotPlan();
		}
		planCount = 0;
		best = null;
		tableMask = ballMask;
		view.updatePositions(Board.ballPos, ballMask, ballMask);
		onMask = board.filterBallMask(ballMask) & ballMask & ~1;
		// With ball in hand: the lie, plus 3 rings of 12 / spread + 1 points of the D. For
		// example, spread 2 gives 1 + 3 * 7 = 22 spots.
		int places = Board.repositioningFlag ? 1 + 3 * (12 / spread + 1) : 1;
		for (int k = 0; k < places; k++) {
			if (!cueAt(k))
				continue;
			int ball = -1;
			while ((ball = Fixed.nextBit(onMask, ball)) != -1) {
				int pockets = view.getPocketFlags(ball);
				for (int pocket = 0; pocket < 6; pocket++) {
					if ((pockets & 1 << pocket) != 0)
						addPot(ball, pocket);
				}
			}
		}
		int easiest = 100;
		for (int i = 0; i < planCount; i++)
			easiest = Fixed.min(easiest, worth(plans[i]));
		// a weaker player does not always see which pot is the best
		int seen = 0;
		for (int i = 0; i < planCount; i++) {
			// Plans within (10 - depth) * 2 of the best worth are seen: only equal ones at depth
			// 10, up to 20 worse at depth 0.
			if (worth(plans[i]) <= easiest + (10 - depth) * 2)
				seen++;
		}
		// Draws the index of one seen plan; the next loop counts down to it.
		seen = seen > 1 ? Board.randomInRange(0, seen - 1) : 0;
		for (int i = 0; i < planCount && best == null; i++) {
			if (worth(plans[i]) <= easiest + (10 - depth) * 2 && seen-- == 0)
				best = plans[i];
		}
		// The pot is played when its risk is at most accuracy * 3 / 4, which is 75 at accuracy
		// 100. Otherwise safeties are tried.
		if (best != null && best.risk <= accuracy * 3 / 4)
			return;
		safetyScore = -1;
		// Safeties are tried only from the first three spots.
		for (int k = 0; k < places && k < 3; k++) {
			if (cueAt(k))
				planSafety();
		}
		// Escapes are tried only while no safety has scored; a clear escape sets safetyScore to 0
		// and ends this loop.
		for (int k = 0; k < places && safetyScore < 0; k++) {
			if (cueAt(k))
				planEscape();
		}
		// a safety that leaves an easy pot is no better than a hard pot
		if (safetyScore >= 0 && (best == null || safetyScore >= 15 || best.risk > 90))
			best = safety;
	}

	// the lower the better: the risk, less a little for the ball's value
	private static int worth(ShotPlan plan) {
		return plan.risk - 2 * Board.rankBonus(plan.ball);
	}

	// the cue ball's spot for try k: where it lies, or with ball in hand a point of the D
	private boolean cueAt(int k) {
		if (k == 0) {
			cue[0] = Board.ballPos[0][0];
			cue[1] = Board.ballPos[0][1];
			return true;
		}
		k--;
		int steps = 12 / spread;
		// A turn is 0x1000000, so 8388608 is half a turn, split into steps gaps with steps + 1
		// points. Adding 4194304 (a quarter turn) turns sin into cos.
		int angle = 8388608 / steps * (k % (steps + 1));
		// The rings lie at 1/3, 2/3 and 3/3 of the radius.
		int radius = (TableLayout.SCALED_HEIGHT - TableLayout.HALF_LINE_WIDTH) * (k / (steps + 1) + 1) / 3;
		cue[0] = TableLayout.HEAD_OFFSET[0] + Fixed.mul(Fixed.sin(angle + 4194304), radius);
		cue[1] = TableLayout.HEAD_OFFSET[1] - Fixed.mul(Fixed.sin(angle), radius);
		return Board.findBallNear(Board.ballPos, cue, tableMask, 1) == -1;
	}

	// risk (percent) of potting ball into pocket from the cue ball at c, or -1 if the shot is not on;
	// leaves the aim point in ghost, the cue ball's direction in aim, the ball's in potDir
	private int potRisk(int[] c, int ball, int pocket, boolean analyzed) {
		int[] pos = view.positions[ball];
		int[] mouth = TableLayout.POCKET_POINTS[pocket];
		Vec.sub(potDir, mouth, pos);
		potDist = Vec.normalize(potDir, potDir);
		// the ghost ball: one ball width behind the ball, away from the pocket's mouth
		Vec.addScaled(ghost, pos, potDir, -TableLayout.LINE_WIDTH);
		Vec.sub(aim, ghost, c);
		cueDist = Vec.normalize(aim, aim);
		cut = Vec.dot(aim, potDir);
		// A cut below 0.2 (about 78 degrees) is not tried.
		if (cueDist == 0 || cut < 13107)
			return -1;
		// leftRisk calls this with analyzed false after moving a ball in view.positions without
		// updatePositions. There, the path to the pocket is tested with findBlocker instead.
		if (analyzed ? !view.isAimInArc(c, ball, pocket) : view.findBlocker(pos, mouth, 0) != -1)
			return -1;
		if (Board.findFirstBallOnRay(view.positions, c, aim, hit, tableMask) != ball)
			return -1;
		// Risk is (1 - cut) * 60 plus cueDist * potDist / 40 / cut. For example, cut 0.5 with both
		// distances 20.0 gives 30 + 20 = 50.
		int risk = Fixed.mul(65536 - cut, 3932160) + Fixed.div(Fixed.mul(cueDist, potDist) / 40, cut);
		return Fixed.min(risk >> 16, 100);
	}

	private void addPot(int ball, int pocket) {
		int risk = potRisk(cue, ball, pocket, true);
		if (risk < 0)
			return;
		ShotPlan plan;
		// When the list is full, the worst plan is overwritten only by a better pot.
		if (planCount < plans.length) {
			plan = plans[planCount++];
		} else {
			plan = plans[0];
			for (int i = 1; i < planCount; i++) {
				if (worth(plans[i]) > worth(plan))
					plan = plans[i];
			}
			if (worth(plan) <= risk - 2 * Board.rankBonus(ball))
				return;
		}
		// the object ball must reach the pocket, so the cue ball must still have its speed / cos at the contact
		int ballSpeed = speedFor(potDist + POT_MARGIN, false);
		// Cut is floored at 0.25, so the contact speed is at most 4 times the ball's speed.
		int contactSpeed = Fixed.div(ballSpeed, Fixed.max(cut, 16384));
		// The cue ball must still have contactSpeed when it arrives, so it runs cueDist plus that
		// speed's rolling run.
		int start = speedFor(cueDist + rollRun(contactSpeed), false);
		set(plan, ball, pocket, risk, Fixed.div(start + start / 16, Physics.maxCueSpeed), 0);
		// a nearly straight pot is screwed back so that the cue ball does not follow the ball in
		if (cut > 63000)
			plan.spinY = -45875;
	}

	private void set(ShotPlan plan, int ball, int pocket, int risk, int power, int flags) {
		plan.ball = ball;
		plan.pocket = pocket;
		plan.risk = risk;
		// Power is kept to 0.1..1.0 of maxCueSpeed.
		plan.power = Fixed.clamp(power, 6554, 65536);
		plan.spinX = 0;
		plan.spinY = 0;
		plan.target[0] = ghost[0];
		plan.target[1] = ghost[1];
		plan.cuePos[0] = cue[0];
		plan.cuePos[1] = cue[1];
		plan.flags = Board.repositioningFlag ? flags | ShotPlan.PLACE_CUE : flags;
	}

	// the least speed at which a ball, struck without spin (or rolling), runs dist
	private static int speedFor(int dist, boolean rolling) {
		int lo = 0;
		int hi = Physics.maxCueSpeed;
		// Searches to within 256. It returns hi, so the speed reaches dist. A dist out of reach
		// gives maxCueSpeed.
		while (hi - lo > 256) {
			int mid = (lo + hi) >>> 1;
			if (Physics.stopDistance(mid, rolling ? Physics.rollingSpin(mid) : 0) < dist)
				lo = mid;
			else
				hi = mid;
		}
		return hi;
	}

	// the run left to a ball that runs from speed rolling
	private static int rollRun(int speed) {
		return Physics.stopDistance(speed, Physics.rollingSpin(speed));
	}

	// a thin or a half-ball contact on each ball on, at three strengths; kept if it leaves the opponent the hardest pot
	private void planSafety() {
		int ball = -1;
		while ((ball = Fixed.nextBit(onMask, ball)) != -1) {
			for (int i = 0; i < CONTACTS.length; i++) {
				// Runs of 30.0, 60.0 and 120.0.
				for (int run = 1966080; run <= 7864320; run <<= 1)
					trySafety(ball, CONTACTS[i], run);
			}
		}
	}

	private void trySafety(int ball, int contact, int run) {
		int[] pos = view.positions[ball];
		Vec.sub(aim, pos, cue);
		if (Vec.normalize(aim, aim) == 0)
			return;
		int off = Fixed.mul(TableLayout.LINE_WIDTH, contact);
		// The ghost is moved sideways, perpendicular to the aim, by contact ball widths; the sign
		// picks the side.
		ghost[0] = pos[0] - Fixed.mul(aim[1], off);
		ghost[1] = pos[1] + Fixed.mul(aim[0], off);
		Vec.sub(aim, ghost, cue);
		Vec.normalize(aim, aim);
		if (Board.findFirstBallOnRay(view.positions, cue, aim, hit, tableMask) != ball)
			return;
		// hit is the cue ball's centre at the contact; it leaves along the tangent line
		Vec.sub(potDir, pos, hit);
		Vec.normalize(potDir, potDir);
		int cos = Vec.dot(aim, potDir);
		Vec.addScaled(endDir, aim, potDir, -cos);
		int sin = Vec.normalize(endDir, endDir);
		// A contact so full that less than 0.25 of the speed goes along the tangent is skipped.
		if (sin < 16384)
			return;
		int toContact = Vec.distance(cue, hit);
		// The cue ball leaves with sin * restitution of its contact speed, so the contact speed is
		// the needed speed divided by that.
		int contactSpeed = Fixed.div(speedFor(run, true), Fixed.mul(sin, Physics.ballRestitution));
		int start = speedFor(toContact + rollRun(contactSpeed), false);
		// potRisk in leftRisk overwrites ghost, so the aim point is kept here and written into the
		// plan after set.
		safeAim[0] = ghost[0];
		safeAim[1] = ghost[1];
		// nor may the cue ball run into a pocket when struck a little too hard
		tangent[0] = endDir[0];
		tangent[1] = endDir[1];
		endPos[0] = hit[0];
		endPos[1] = hit[1];
		// The 1.5 times run is only for the in-off test. roll changes its dir, so it gets a copy.
		// The second roll leaves endPos at the planned stop for leftRisk.
		boolean inOff = roll(endPos, tangent, run + run / 2);
		endPos[0] = hit[0];
		endPos[1] = hit[1];
		inOff |= roll(endPos, endDir, run);
		ballEnd[0] = pos[0];
		ballEnd[1] = pos[1];
		// The object ball takes the cos share of the contact speed, without spin.
		roll(ballEnd, potDir, Physics.stopDistance(Fixed.mul(contactSpeed, cos), 0));
		int score = inOff ? leftRisk(ball) - 50 : leftRisk(ball);
		if (score > safetyScore) {
			safetyScore = score;
			set(safety, ball, -1, 10 + (toContact >> 19), Fixed.div(start, Physics.maxCueSpeed), ShotPlan.SAFETY);
			safety.target[0] = safeAim[0];
			safety.target[1] = safeAim[1];
		}
	}

	// the opponent's easiest pot with the cue ball at endPos and the ball moved to ballEnd (100: none)
	private int leftRisk(int ball) {
		int[] pos = view.positions[ball];
		saved[0] = pos[0];
		saved[1] = pos[1];
		pos[0] = ballEnd[0];
		pos[1] = ballEnd[1];
		// The opponent plays at the reds while any are on the table, else at the same balls on.
		int reds = Board.redMask & tableMask;
		int theirs = reds != 0 ? reds : onMask;
		int easiest = 100;
		int other = -1;
		while ((other = Fixed.nextBit(theirs, other)) != -1) {
			for (int pocket = 0; pocket < 6; pocket++) {
				int risk = potRisk(endPos, other, pocket, false);
				if (risk >= 0)
					easiest = Fixed.min(easiest, risk);
			}
		}
		pos[0] = saved[0];
		pos[1] = saved[1];
		return easiest;
	}

	// pos runs along dir for run, off the cushions; true if it passes near a pocket on the way
	private static boolean roll(int[] pos, int[] dir, int run) {
		boolean nearPocket = false;
		// At most 4 cushions. Each keeps 0.5625 of the remaining run: a run of 60.0 meeting a
		// cushion at 20.0 goes on for 22.5.
		for (int n = 0; n < 4 && run > 0; n++) {
			int side = TableLayout.advanceToCushion(cushion, pos, dir);
			int dist = Vec.distance(pos, cushion);
			// side < 0: no cushion on this line.
			if (side < 0 || dist >= run)
				break;
			pos[0] = cushion[0];
			pos[1] = cushion[1];
			nearPocket |= nearPocket(pos);
			run = Fixed.mul(run - dist, CUSHION_LOSS);
			if (side < 2)
				dir[0] = -dir[0];
			else
				dir[1] = -dir[1];
		}
		Vec.addScaled(pos, pos, dir, run);
		return nearPocket | nearPocket(pos);
	}

	private static boolean nearPocket(int[] pos) {
		for (int pocket = 0; pocket < 6; pocket++) {
			if (Vec.distance(pos, TableLayout.POCKET_POINTS[pocket]) < NEAR_POCKET)
				return true;
		}
		return false;
	}

	// snookered: off one cushion onto any ball on; else at least a clear way to a cushion
	private void planEscape() {
		int ball = -1;
		while ((ball = Fixed.nextBit(onMask, ball)) != -1) {
			int[] pos = view.positions[ball];
			for (int side = 0; side < 4; side++) {
				ghost[0] = pos[0];
				ghost[1] = pos[1];
				TableLayout.mirrorAcrossSide(ghost, side);
				int axis = side == 0 || side == 2 ? 0 : 1;
				int span = ghost[axis] - cue[axis];
				// span 0 would divide by zero below.
				if (span == 0)
					continue;
				Vec.sub(aim, ghost, cue);
				int length = Vec.normalize(aim, aim);
				// where the cue ball meets the cushion, halfway between the ball and its mirror image
				Vec.sub(cushion, ghost, cue);
				// The cushion lies where the axis reaches the midpoint of the ball and its image,
				// taken as a fraction of the way to the image.
				Vec.scale(cushion, cushion, Fixed.div((pos[axis] + ghost[axis]) / 2 - cue[axis], span));
				Vec.add(cushion, cushion, cue);
				if (nearPocket(cushion) || Board.findFirstBallOnRay(view.positions, cue, aim, hit, tableMask) != -1)
					continue;
				Vec.sub(endDir, pos, cushion);
				Vec.normalize(endDir, endDir);
				boolean clear = Board.findFirstBallOnRay(view.positions, cushion, endDir, hit, tableMask) == ball;
				// A clear escape is always taken; a blocked one only when there is no plan at all.
				if (clear || best == null) {
					set(safety, ball, -1, clear ? 40 : 80,
							Fixed.div(speedFor(length * 2 + POT_MARGIN, false), Physics.maxCueSpeed), ShotPlan.SAFETY);
					best = safety;
				}
				if (clear) {
					// Ends both the search here and the escape loop in plan.
					safetyScore = 0;
					return;
				}
			}
		}
	}
}
