/*
 * Uses the same 48-bit linear congruential generator as java.util.Random, with the seed scrambled
 * by the multiplier constant. nextInt scales for powers of two and uses a rejection loop
 * otherwise, so values are unbiased.
 */
package unnamed;

public class SeededRandom {
	private long seed;

	public SeededRandom() {
		this(System.currentTimeMillis());
	}

	public SeededRandom(long seed) {
		setSeed(seed);
	}

	public synchronized void setSeed(long seed) {
		this.seed = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
	}

	public synchronized int next(int bits) {
		long next = (this.seed * 25214903917L + 11L) & ((1L << 48) - 1);
		this.seed = next;
		return (int) (next >>> (48 - bits));
	}

	public int nextInt(int n) {
		if (n <= 0) {
			throw new IllegalArgumentException("n must be positive");
		}

		if ((n & (-n)) == n)  // i.e., n is a power of 2
		{
			return (int) ((n * (long) next(31)) >> 31);
		}

		int bits;
		int val;
		do {
			bits = next(31);
			val = bits % n;
		} while (bits - val + (n - 1) < 0);

		return val;
	}
}
