package unnamed;

// seedable random numbers for Board (CLDC 1.1 java.util.Random)
public final class RandomSource extends java.util.Random {
	public final void setSeed(int seed) {
		super.setSeed(seed);
	}
}
