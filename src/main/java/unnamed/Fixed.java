/*
 * Does 16.16 fixed-point arithmetic in ints, widening to long inside products, quotients and roots
 * so intermediates don't overflow; sine folds all four quarters of a turn onto one table.
 */
package unnamed;

// static 16.16 fixed-point helpers (65536 = 1.0); angles: 256.0 = a full turn
public final class Fixed {
	// sin of 0..64 (a quarter turn) in whole angle units, 16.16
	private static final int[] SIN_TABLE = { 0, 1608, 3216, 4821, 6424, 8022, 9616, 11204, 12785, 14359, 15924,
			17479, 19024, 20557, 22078, 23586, 25080, 26558, 28020, 29466, 30893, 32303, 33692, 35062, 36410, 37736,
			39040, 40320, 41576, 42806, 44011, 45190, 46341, 47464, 48559, 49624, 50660, 51665, 52639, 53581, 54491,
			55368, 56212, 57022, 57798, 58538, 59244, 59914, 60547, 61145, 61705, 62228, 62714, 63162, 63572, 63944,
			64277, 64571, 64827, 65043, 65220, 65358, 65457, 65516, 65536 };

	/**
	 * For "1.5", 1<<16 plus (5<<16)/10 gives 98304; fraction digits past nine are dropped so den
	 * stays within a long.
	 */
	public static final int parse(String s) {
		s = s.trim();
		boolean neg = s.startsWith("-");
		if (neg || s.startsWith("+"))
			s = s.substring(1);
		int dot = s.indexOf('.');
		String whole = dot < 0 ? s : s.substring(0, dot);
		String frac = dot < 0 ? "" : s.substring(dot + 1);
		long v = whole.length() == 0 ? 0 : (long) Integer.parseInt(whole) << 16;
		long num = 0;
		long den = 1;
		for (int i = 0; i < frac.length() && i < 9; i++) {
			num = num * 10 + (frac.charAt(i) - '0');
			den *= 10;
		}
		v += (num << 16) / den;
		return (int) (neg ? -v : v);
	}

	public static final int abs(int v) {
		return v < 0 ? -v : v;
	}

	public static final int min(int a, int b) {
		return a < b ? a : b;
	}

	public static final int max(int a, int b) {
		return a > b ? a : b;
	}

	public static final int clamp(int v, int lo, int hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	public static final int clamp(int v, int hi) {
		return v > hi ? hi : v;
	}

	// v clamped to 0..range, as a fraction of range (0..1.0)
	public static final int limit(int v, int range) {
		// limit(50, 200) gives 0.25 (16384); a zero range returns 0 through div.
		return div(clamp(v, 0, range), range);
	}

	public static final short sum(int a, int b) {
		return (short) (a + b);
	}

	public static final int mul(int a, int b) {
		return (int) ((long) a * b >> 16);
	}

	public static final int mulRound(int a, int b) {
		return (int) ((long) a * b + 32768 >> 16);
	}

	public static final int mulPrecise(int a, int b) {
		return (int) ((long) a * b >> 16);
	}

	/**
	 * A zero divisor yields 0 rather than throwing; div(65536, 131072) = 32768.
	 */
	public static final int div(int a, int b) {
		if (b == 0)
			return 0;
		return (int) (((long) a << 16) / b);
	}

	/**
	 * Rooting v<<16 gives the root of v/65536 scaled back by 65536: 4.0 (262144) becomes
	 * isqrt(2^34) = 131072, which is 2.0.
	 */
	public static final int sqrt(int v) {
		if (v <= 0)
			return 0;
		return (int) isqrt((long) v << 16);
	}

	public static final int sqrtLong(long v) {
		if (v <= 0)
			return 0;
		return (int) isqrt(v << 16);
	}

	// integer square root of a non-negative long
	static final long isqrt(long n) {
		long root = 0;
		long bit = 1L << 62;
		while (bit > n)
			bit >>= 2;
		while (bit != 0) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else
				root >>= 1;
			bit >>= 2;
		}
		return root;
	}

	public static final int sin(int angle) {
		// A full turn is 0x1000000, so the mask wraps any angle, negatives included; the top two
		// bits pick the quarter, and odd quarters mirror, so 96.0 reads the entry for 32.0.
		int a = angle & 0xFFFFFF;
		int quarter = a >> 22;
		int in = a & 0x3FFFFF;
		if ((quarter & 1) != 0)
			in = 0x400000 - in;
		int i = in >> 16;
		int v = SIN_TABLE[i];
		// Index 64 occurs only at exactly a quarter turn and has no next entry to interpolate
		// toward.
		if (i < 64)
			v += (int) ((long) (SIN_TABLE[i + 1] - v) * (in & 0xFFFF) >> 16);
		return quarter >= 2 ? -v : v;
	}

	// inverse of sin: -1.0..1.0 to -64.0..64.0
	public static final int asin(int x) {
		int v = clamp(abs(x), 0, 65536);
		int lo = -1;
		int hi = 0x400000;
		// Finds the smallest first-quarter angle whose sine reaches |x|, relying on sin rising
		// there; lo starts at -1 so 0 can be returned.
		while (hi - lo > 1) {
			int mid = (lo + hi) >>> 1;
			if (sin(mid) < v)
				lo = mid;
			else
				hi = mid;
		}
		return x < 0 ? -hi : hi;
	}

	public static final int bitCount(int mask) {
		int n = 0;
		while (mask != 0) {
			// Each step clears the lowest set bit, so the loop runs once per set bit.
			mask &= mask - 1;
			n++;
		}
		return n;
	}

	// lowest set bit above 'after', or -1
	public static final int nextBit(int mask, int after) {
		for (int i = after + 1; i < 32; i++) {
			if ((mask & 1 << i) != 0)
				return i;
		}
		return -1;
	}

	// highest set bit below 'before' (-1: from bit 31), or -1
	public static final int prevBit(int mask, int before) {
		// prevBit(0b1010, 3) returns 1.
		for (int i = before < 0 ? 31 : before - 1; i >= 0; i--) {
			if ((mask & 1 << i) != 0)
				return i;
		}
		return -1;
	}
}
