/*
 * Small working replacement for the nanoj ArrayMath, written from this project's calls.
 */
package nanoj.core.java.array;

public class ArrayMath {

	public static float getAverageValue(float[] array) {
		double sum = 0;
		for (float v: array) sum += v;
		return (float) (sum / array.length);
	}

	/**
	 * Pearson correlation of two arrays of the same length. When removeMeans is false the callers
	 * have already subtracted each array's mean.
	 */
	public static double calculatePPMCC(float[] array1, float[] array2, boolean removeMeans) {
		double mean1 = 0, mean2 = 0;
		if (removeMeans) {
			mean1 = getAverageValue(array1);
			mean2 = getAverageValue(array2);
		}
		double covariance = 0, squareSum1 = 0, squareSum2 = 0;
		for (int n = 0; n < array1.length; n++) {
			final double v1 = array1[n] - mean1;
			final double v2 = array2[n] - mean2;
			covariance += v1 * v2;
			squareSum1 += v1 * v1;
			squareSum2 += v2 * v2;
		}
		return covariance / Math.sqrt(squareSum1 * squareSum2);
	}

	public static double calculateMSE(float[] array1, float[] array2) {
		double sum = 0;
		for (int n = 0; n < array1.length; n++) {
			final double d = array1[n] - array2[n];
			sum += d * d;
		}
		return sum / array1.length;
	}

	/**
	 * A new array of array1/array2, 0 where array2 is 0.
	 */
	public static float[] divideWithZeroDivisionCheck(float[] array1, float[] array2) {
		float[] result = new float[array1.length];
		for (int n = 0; n < array1.length; n++)
			if (array2[n] != 0) result[n] = array1[n] / array2[n];
		return result;
	}

	public static float[] multiply(float[] array1, float[] array2) {
		float[] result = new float[array1.length];
		for (int n = 0; n < array1.length; n++) result[n] = array1[n] * array2[n];
		return result;
	}
}
