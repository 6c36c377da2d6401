/*
 * Carries one planned shot in public fields; flags is a bit set of SAFETY and PLACE_CUE, which
 * isSafety and hasFlag test.
 */
package unnamed;

// one shot the computer opponent (AiPlayer) plans; Board.takeAiShot plays it
public final class ShotPlan {
	public static final int SAFETY = 1;
	public static final int PLACE_CUE = 2;

	/**
	 * Both start at -1.
	 */
	public int ball = -1;
	public int pocket = -1;
	public int[] target = new int[2];
	public int[] cuePos = new int[2];
	public int power;
	public int spinX;
	public int spinY;
	public int risk;
	public int flags;

	public final boolean isSafety() {
		return (flags & SAFETY) != 0;
	}

	public final boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}
}
