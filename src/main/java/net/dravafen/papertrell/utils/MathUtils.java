/*
 * Small integer helpers for random numbers and scaled ratios.
 */
package net.dravafen.papertrell.utils;

/**
 * This class holds Math methods
 *
 */
public final class MathUtils {

	/**
	 * Get whole random number between 0 and the supplied limit
	 * 
	 * @param limit
	 *            The limit to calculate random numbers
	 */
	public static final int getRandomNumber(final int limit) {
		// Rounding gives values from 0 to limit inclusive, with the two end values half as likely
		// as the rest.
		return (int) Math.round(Math.random() * limit);
	}

	/**
	 * Calculates 'x' times 'total' equivalent of 'curr'. e.g. curr = 50, total=100,x=2
	 * : 2*50/100 = 1
	 * 
	 * @param currVal
	 *            current value
	 */
	public static int getRatioOf(final int x, final int currVal, final int totalVal) {
		// The smaller value is always divided by the larger, so curr 150 with total 100 and x 2
		// also gives 1; when both are 0 the float result is NaN, which the cast turns into 0.
		return (int) (((float) Math.min(currVal, totalVal) / (float) (Math.max(currVal, totalVal))) * x);
	}
}
