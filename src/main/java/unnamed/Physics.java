/*
 * Ball motion on a table in 16.16 fixed point, where 0x10000 is 1.0. Constants set sliding
 * friction, rolling deceleration, spin decay and limits. Closed-form helpers predict how long and
 * how far a ball slides before it rolls and then rolls to a stop, and advanceDistance and
 * applyFriction update velocity and spin arrays in place from them. Sliding or rolling is chosen
 * by comparing spin[1] with rollingSpin of the speed, spin[0] decays separately, and cushionBounce
 * and collide handle rebounds. The scratch vectors are static and shared by these methods, so
 * calls must not overlap.
 */
package unnamed;

public final class Physics {
	public static final int minSpeedRate = Fixed.parse("0.75");
	public static final int ballRestitution = Fixed.parse("0.95");

	public static final int slideFriction = Fixed.parse("48.0");

	/**
	 * 5 × 48.0 = 240.0; brakeFactor is 1/48 and turnFactor is 1/5.5, so divisions by these rates
	 * become multiplications.
	 */
	public static final int brakeLimit = slideFriction * 5;
	public static final int brakeFactor = Fixed.div(0x10000, slideFriction);

	public static final int turnRate = Fixed.parse("5.5");
	public static final int turnFactor = Fixed.div(0x10000, Physics.turnRate);

	public static final int sideSpinDecay = Fixed.parse("5.0");
	public static final int steerEpsilon = Fixed.parse("0.05");
	public static final int maxSpin = Fixed.parse("100.0");
	public static final int maxCueSpeed = Fixed.parse("170.0");

	public static final int unitScale = Fixed.parse("1.0");
	public static final int halfScale = Fixed.parse("0.5");
	public static final int pocketPull = Fixed.parse("48.0");

	/**
	 * baseLimit is HALF_LINE_WIDTH squared, squareLimit its inverse, curveLimit 1/HALF_LINE_WIDTH
	 * and dampingScale 1/LINE_WIDTH.
	 */
	public static int baseLimit = Fixed.mul(TableLayout.HALF_LINE_WIDTH,
			TableLayout.HALF_LINE_WIDTH);

	public static int squareLimit = Fixed.div(0x10000, baseLimit);

	public static int curveLimit = Fixed.div(0x10000,
			TableLayout.HALF_LINE_WIDTH);

	public static int dampingScale = Fixed
			.div(0x10000, TableLayout.LINE_WIDTH);

	private static int[] tmpVecA = new int[2];
	private static int[] tmpVecB = new int[2];
	private static int[] tmpVecC = new int[2];
	private static int[] tmpVecD = new int[2];
	private static int[] tmpVecE = new int[3];
	private static int[] tmpVecF = new int[3];
	private static int[] tmpVecG = new int[2];

	/**
	 * The spin[1] value that matches speed v; every sliding test below compares spin[1] with this.
	 */
	public final static int rollingSpin(int v) {
		return Fixed.mul(v, curveLimit);
	}

	/**
	 * Distance covered while slowing steadily from v to zero over computeFloor(v): average speed
	 * v/2 times that time.
	 */
	public final static int computeHalfRange(int v) {
		int f = computeFloor(v);

		return Fixed.mulRound(v, f) / 2;
	}

	/**
	 * Time for rolling deceleration turnRate to stop speed v, taken one 0.05 step below quantize;
	 * e.g. v = 11.0 gives 2.0, quantized to 2.05, less 0.05 = 2.0.
	 */
	public final static int computeFloor(int v) {

		int t = Fixed.mulRound(v, turnFactor);

		return Fixed.max(quantize(t) - 0xccc, 0);
	}

	/**
	 * Time until sliding turns into rolling: the gap between HALF_LINE_WIDTH × t and s, scaled by
	 * the constant below and divided by slideFriction. The sign makes the result positive
	 * whichever side of rolling t is, and t equal to rollingSpin(s) gives 0.
	 */
	public final static int slideTime(int s, int t) {
		int curve = rollingSpin(s);
		int diff = t - curve;
		int sign = diff > 0 ? 1 : diff < 0 ? -1 : 0;
		if (sign == 0)
			return 0;
		int half = Fixed.mulRound(TableLayout.HALF_LINE_WIDTH, t);
		int dist = half - s;
		// 18724 is roughly 2/7 in 16.16 fixed point
		int res = Fixed.mulRound(dist, 18724);
		res = Fixed.mulRound(res, brakeFactor * sign);

		return quantize(res);
	}

	/**
	 * Rounds up to the next multiple of about 0.05 (0xccc) and sends negatives to 0; e.g. 0.12
	 * gives floor(2.4) = 2, then 3 steps, about 0.15. Zero still becomes one step.
	 */
	public final static int quantize(int v) {
		if (v < 0)
			return 0;

		int steps = v * 20 >> 16;
		int snapped = steps + 1 << 16;
		return Fixed.mul(snapped, 0xccc);
	}

	/**
	 * Solves c = s·t − turnRate·t²/2 for t with the quadratic formula, keeping the smaller root
	 * unless it is negative, then quantizes it.
	 */
	public final static int computeOffset(int s, int c) {
		int t = Fixed.mulRound(s, turnFactor);
		int sqr = Fixed.mul(s, s) - (Fixed.mulRound(turnRate, c) << 1);
		int delta = Fixed.mulRound(Fixed.sqrt(sqr), turnFactor);

		int sum = t + delta;
		int diff = t - delta;
		int v = Fixed.min(sum, diff);
		if (v < 0)
			v = Fixed.max(sum, diff);

		return quantize(v);
	}

	/**
	 * Same root choice for the distance c covered while sliding, where speed changes by
	 * ±slideFriction with the slide sign; the long sum avoids int overflow, since 170.0 is
	 * 11141120 and its square exceeds the int range.
	 */
	public final static int computeSteer(int s, int t, int c) {
		int diff = t - rollingSpin(s);
		int sign = diff > 0 ? 1 : diff < 0 ? -1 : 0;

		int base = -Fixed.mulRound(s, brakeFactor * sign);
		int mag2 = Fixed.mul(slideFriction, c);
		long val = ((long) s * s >> 16) + 2 * sign * mag2;
		int delta = Fixed.mulRound(Fixed.sqrtLong(val), brakeFactor * sign);

		int v = Fixed.min(base + delta, base - delta);
		if (v < 0)
			v = Fixed.max(base + delta, base - delta);

		return quantize(v);
	}

	/**
	 * Finds the sliding time needed to cover c with spin at −maxSpin, turns it into a spin change
	 * through brakeLimit and dampingScale, and expresses it as a negated fraction of maxSpin.
	 */
	public final static int computeGap(int s, int c) {
		int steer = computeSteer(s, -maxSpin, c);
		int impulse = Fixed.mulRound(brakeLimit, steer);
		int damped = Fixed.mulRound(impulse, dampingScale);
		return -Fixed.div(damped, maxSpin);
	}

	/**
	 * Sliding distance (average of start and end speed times slideTime) plus the rolling stop
	 * distance from the speed left when sliding ends, floored at 0.
	 */
	public final static int stopDistance(int s, int t) {
		int delta = slideTime(s, t);

		int diff = t - rollingSpin(s);
		int sign = diff > 0 ? 1 : diff < 0 ? -1 : 0;
		int v = s + Fixed.mulRound(slideFriction, delta) * sign;
		int avg = (v + s) / 2;

		int range = Fixed.max(v, 0);
		int adv = Fixed.mulRound(avg, delta) + computeHalfRange(range);

		return Fixed.max(adv, 0);
	}

	/**
	 * slideTime plus the rolling stop time from the speed left when sliding ends.
	 */
	public final static int stopTime(int s, int t) {
		int delta = slideTime(s, t);

		int diff = t - rollingSpin(s);
		int sign = diff > 0 ? 1 : diff < 0 ? -1 : 0;
		int v = s + Fixed.mulRound(slideFriction, delta) * sign;
		int adv = Fixed.max(v, 0);

		return Fixed.max(delta + computeFloor(adv), 0);
	}

	/**
	 * Only the sliding part of stopDistance: the distance covered before the ball starts rolling.
	 */
	public final static int computeHold(int s, int t) {
		int delta = slideTime(s, t);

		int diff = t - rollingSpin(s);
		int sign = diff > 0 ? 1 : diff < 0 ? -1 : 0;
		int v = s + Fixed.mulRound(slideFriction, delta) * sign;

		int avg = (v + s) / 2;
		v = Fixed.mulRound(avg, delta);
		return Fixed.max(v, 0);
	}

	public final static int subtractScaled(int v, int s, int f) {
		return v - Fixed.mulRound(f, s);
	}

	public final static int reduceWithRate(int spin, int speed, int time, int friction) {
		int diff = spin - rollingSpin(speed);
		int sign = diff > 0 ? 1 : diff < 0 ? -1 : 0;

		// Moves spin toward the rolling value by 5 × time × friction × dampingScale.
		int delta = 5 * sign * Fixed.mulRound(time, friction);
		spin = spin - Fixed.mulRound(delta, dampingScale);
		return spin;
	}

	/**
	 * Reduces |v| by sideSpinDecay × s, returning 0 rather than passing through zero.
	 */
	public final static int clampStep(int v, int s, int dummy) {
		int sign = v > 0 ? 1 : v < 0 ? -1 : 0;
		int step = sign * Fixed.mulRound(sideSpinDecay, s);

		if (Fixed.abs(step) > Fixed.abs(v))
			return 0;

		v -= step;
		return v;
	}

	/**
	 * Moves a ball forward by distance and returns the time it took. s, taken from Vec.normalize
	 * of vel, is used as the speed. When the sliding distance is shorter than distance, the ball
	 * slides to its end speed and then rolls the rest, leaving spin[1] at the rolling value.
	 * Otherwise it slides for the whole distance and spin[1] only moves toward rolling.
	 */
	public final static int advanceDistance(int[] vel, int[] spin, int[] dir,
			int distance) {
		int s = Vec.normalize(vel, vel);
		int hold = computeHold(s, spin[1]);
		int delta = slideTime(s, spin[1]);
		int diff = spin[1] - rollingSpin(s);
		int sign = diff > 0 ? 1 : diff < 0 ? -1 : 0;

		if (hold < distance) {
			if (hold > 0) {
				int advance = -sign * slideFriction;
				// Speed at the end of sliding: s + sign × slideFriction × slideTime.
				s = subtractScaled(s, delta, advance);
			}
			int remain = distance - hold;
			int offset = computeOffset(s, remain);
			int scale = subtractScaled(s, offset, turnRate);

			Vec.scale(vel, vel, scale);
			spin[1] = rollingSpin(scale);
			spin[0] = clampStep(spin[0], delta + offset, sideSpinDecay);
			Vec.normalize(dir, vel);

			return delta + offset;
		}

		int limit = computeSteer(s, spin[1], distance);
		spin[1] = reduceWithRate(spin[1], s, limit, slideFriction);
		spin[0] = clampStep(spin[0], limit, sideSpinDecay);
		int advance = -sign * slideFriction;
		s = subtractScaled(s, limit, advance);
		Vec.scale(vel, vel, s);

		return limit;
	}

	/**
	 * One step of dt. A ball not yet rolling whose spin[1] differs from the rolling value by at
	 * least 0x10 slides: speed changes by slideFriction·dt along dir and spin moves toward the
	 * rolling value. Otherwise speed drops by turnRate·dt down to 0 with spin kept matched, and
	 * dir becomes the unit velocity. Returns true while rolling, and false once a rolling ball
	 * stops.
	 */
	public final static boolean applyFriction(int dt, int[] vel, int[] spin,
			int[] dir, boolean wasRolling) {
		int projection = Vec.normalize(tmpVecG, vel);
		int prevSpin = spin[1];
		int target = Fixed.mul(projection, curveLimit);

		int length;
		boolean rolling;
		if (!wasRolling && (spin[1] - target <= -0x10 || spin[1] - target >= 0x10)) {
			rolling = false;
			int delta = Fixed.mul(slideFriction, dt);
			int scaled = Fixed.mul(brakeLimit, dt);
			int step = Fixed.mul(scaled, dampingScale);
			if (spin[1] < target) {
				Vec.addScaled(vel, vel, dir, -delta);
				spin[1] = Fixed.clamp(spin[1] + step, -maxSpin, maxSpin);
			} else {
				Vec.addScaled(vel, vel, dir, delta);
				spin[1] -= step;
				// Spin falling toward the rolling value stops at it instead of passing it.
				spin[1] = Fixed.max(spin[1], target);
			}
			length = Vec.length(vel);
		} else {
			length = Fixed.max(projection - Fixed.mul(turnRate, dt), 0);
			rolling = length != 0;
			Vec.scale(vel, tmpVecG, length);
			spin[1] = Fixed.mul(length, curveLimit);
			dir[0] = tmpVecG[0];
			dir[1] = tmpVecG[1];
		}

		int newTarget = Fixed.mul(length, curveLimit);
		int diffOld = target - prevSpin;
		int diffNew = newTarget - spin[1];
		int signOld = diffOld > 0 ? 1 : diffOld < 0 ? -1 : 0;
		int signNew = diffNew > 0 ? 1 : diffNew < 0 ? -1 : 0;
		// If the gap between spin and rolling value changed sign during a sliding step, the ball
		// counts as rolling from now on.
		if (signOld != signNew && length > 0 && !wasRolling)
			rolling = true;

		// Side spin loses sideSpinDecay·dt each step and snaps to 0 once that step would pass
		// zero.
		if (spin[0] <= -0x10 || spin[0] >= 0x10) {
			int threshold = Fixed.mul(sideSpinDecay, dt);
			if (threshold > Fixed.abs(spin[0])) {
				spin[0] = 0;
			} else {
				int vsign = spin[0] > 0 ? 1 : spin[0] < 0 ? -1 : 0;
				spin[0] -= vsign * threshold;
			}
		}

		return rolling;
	}

	/**
	 * Each spin loses 0.05 of their sum; e.g. (1,0) and (3,0) become (0.8,0) and (2.8,0).
	 */
	public final static void exchangeSpin(int[] spin, int[] otherSpin) {
		Vec.add(tmpVecA, spin, otherSpin);
		Vec.scale(tmpVecA, tmpVecA, steerEpsilon);
		Vec.sub(spin, spin, tmpVecA);
		Vec.sub(otherSpin, otherSpin, tmpVecA);
	}

	public final static int squareHalf(int v) {
		int sq = Fixed.mul(v, v);
		return sq / 2;
	}

	/**
	 * Rebuilds the velocity from two parts. The speed times |cross| with tangent, plus the negated
	 * side spin scaled by half and clamped to ±half the speed, goes along tangent; the speed times
	 * |dot| goes along its perpendicular. The velocity is then rescaled to minSpeedRate (0.75) of
	 * the incoming speed, and the returned side spin comes from the kinetic energy change. A zero
	 * velocity returns sideSpin and leaves vel unchanged.
	 */
	public final static int cushionBounce(int sideSpin, int[] vel, int[] tangent) {
		int len = Vec.normalize(tmpVecB, vel);
		int negSpin = -sideSpin;

		if (len == 0)
			return sideSpin;

		int cross = Vec.cross(tmpVecB, tangent);

		// perpendicular of tangent
		tmpVecD[0] = tangent[1];
		tmpVecD[1] = -tangent[0];
		int sin = Fixed.abs(Vec.cross(tmpVecB, tmpVecD));

		int cosTerm = Fixed.mulRound(len, Fixed.abs(cross));
		int sinTerm = Fixed.mulRound(len, sin);
		int projTerm = Fixed.mulRound(negSpin, sin);

		if (cross < 0)
			projTerm = -projTerm;

		int clamped = Fixed.mulRound(projTerm, halfScale);
		int half = len >> 1;
		int offset = cosTerm + Fixed.clamp(clamped, -half, half);

		Vec.scale(tmpVecC, tangent, offset);

		if (cross < 0) {
			tmpVecC[0] = -tmpVecC[0];
			tmpVecC[1] = -tmpVecC[1];
		}

		Vec.scale(tmpVecD, tmpVecD, sinTerm);
		Vec.add(vel, tmpVecD, tmpVecC);

		int newLen = Fixed.sqrt(Fixed.mul(sinTerm, sinTerm)
				+ Fixed.mul(offset, offset));
		// Energy lost from the change in speed; five times its size, scaled by squareLimit, is
		// taken from the squared spin.
		int energy = squareHalf(len) - squareHalf(newLen);
		int speedSq = Fixed.mul(negSpin, negSpin)
				- Fixed.mul(5 * Fixed.abs(energy), squareLimit);

		int neg = negSpin < 0 ? 1 : 0;
		int mag = Fixed.sqrt(Fixed.abs(speedSq));
		int sign = neg != 0 ? -mag : mag;

		int scale = Fixed.div(sinTerm, len);

		if (cross < 0)
			scale = -scale;

		int v = Fixed.mulRound(cosTerm, scale);
		v = Fixed.mulRound(v, unitScale);
		int result = sign + v;

		int scaled = Fixed.mulRound(len, minSpeedRate);
		Vec.normalize(vel, vel);
		Vec.scale(vel, vel, scaled);

		return -result;
	}

	/**
	 * Only when vel points toward the other ball (positive dot with the unit vector between
	 * centres) does it pass its whole component along that line to otherVel and lose it from vel.
	 */
	public final static void collide(int[] vel, int[] otherVel,
			int[] pos, int[] otherPos, int spin) {
		Vec.sub(Physics.tmpVecE, otherPos, pos);
		Vec.normalize(Physics.tmpVecE, Physics.tmpVecE);
		int len = Vec.normalize3(Physics.tmpVecF, vel);
		int dot = Vec.dot(Physics.tmpVecF, Physics.tmpVecE);

		if (dot <= 0)
			return;

		int scale = Fixed.mulRound(dot, len);
		Vec.scale(Physics.tmpVecE, Physics.tmpVecE, scale);
		Vec.add(otherVel, otherVel, Physics.tmpVecE);
		Vec.sub(vel, vel, Physics.tmpVecE);
	}
}
