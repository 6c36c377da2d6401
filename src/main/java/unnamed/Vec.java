package unnamed;

// static vector helpers on int[2] / int[3] in 16.16; the first argument is the output
public final class Vec {
	public static final void sub(int[] out, int[] a, int[] b) {
		out[0] = a[0] - b[0];
		out[1] = a[1] - b[1];
	}

	public static final void add(int[] out, int[] a, int[] b) {
		out[0] = a[0] + b[0];
		out[1] = a[1] + b[1];
	}

	public static final void scale(int[] out, int[] a, int s) {
		out[0] = Fixed.mul(a[0], s);
		out[1] = Fixed.mul(a[1], s);
	}

	public static final void scale3(int[] out, int[] a, int s) {
		out[0] = Fixed.mul(a[0], s);
		out[1] = Fixed.mul(a[1], s);
		out[2] = Fixed.mul(a[2], s);
	}

	public static final void addScaled(int[] out, int[] a, int[] dir, int s) {
		out[0] = a[0] + Fixed.mul(dir[0], s);
		out[1] = a[1] + Fixed.mul(dir[1], s);
	}

	// 3-D: out = pos + vel * dt
	public static final void advance(int[] out, int[] pos, int[] vel, int dt) {
		out[0] = pos[0] + Fixed.mul(vel[0], dt);
		out[1] = pos[1] + Fixed.mul(vel[1], dt);
		out[2] = pos[2] + Fixed.mul(vel[2], dt);
	}

	/**
	 * The squares are summed in long, so the 16.16 inputs cannot overflow there. The root is again
	 * 16.16: (3, 4) << 16 gives 5 << 16.
	 */
	public static final int length(int[] v) {
		return (int) Fixed.isqrt((long) v[0] * v[0] + (long) v[1] * v[1]);
	}

	// unit vector of in into out; returns the length (0, and out zero, for a zero vector)
	public static final int normalize(int[] out, int[] in) {
		int len = length(in);
		if (len == 0) {
			out[0] = out[1] = 0;
			return 0;
		}
		out[0] = Fixed.div(in[0], len);
		out[1] = Fixed.div(in[1], len);
		return len;
	}

	/**
	 * A zero vector gives zero, as in normalize.
	 */
	public static final int normalize3(int[] out, int[] in) {
		int len = (int) Fixed.isqrt((long) in[0] * in[0] + (long) in[1] * in[1] + (long) in[2] * in[2]);
		if (len == 0) {
			out[0] = out[1] = out[2] = 0;
			return 0;
		}
		out[0] = Fixed.div(in[0], len);
		out[1] = Fixed.div(in[1], len);
		out[2] = Fixed.div(in[2], len);
		return len;
	}

	public static final int dot(int[] a, int[] b) {
		// The products are 32.32 in long, and >> 16 brings the sum back to 16.16: (1, 0)·(1, 0)
		// gives 65536.
		return (int) ((long) a[0] * b[0] + (long) a[1] * b[1] >> 16);
	}

	// the signed projection of a on b, as Physics.cushionBounce needs it
	public static final int cross(int[] a, int[] b) {
		return dot(a, b);
	}

	public static final int distance(int[] a, int[] b) {
		long dx = a[0] - b[0];
		long dy = a[1] - b[1];
		return (int) Fixed.isqrt(dx * dx + dy * dy);
	}

	public static final int distanceSq(int[] a, int[] b) {
		long dx = a[0] - b[0];
		long dy = a[1] - b[1];
		// The result is the squared distance in 16.16. The int cast holds only distances below
		// about 181 units, since 181² is about 32767.
		return (int) (dx * dx + dy * dy >> 16);
	}
}
