/*
 * Small working replacement for the nanoj ConvolutionKernels, written from this project's calls.
 */
package nanoj.core.java.image.filtering;

import ij.process.FloatProcessor;
import ij.util.IJMath;

public class ConvolutionKernels {

	/**
	 * A square Gaussian kernel of odd size, each pixel its integral over that pixel, wide enough
	 * for the tails (3 sigma each side) and summing to 1.
	 */
	public static FloatProcessor genGaussianERFKernel(double sigma) {
		final int radius = (int) Math.ceil(3 * sigma);
		final int size = 2 * radius + 1;
		final double scale = Math.sqrt(2) * sigma;
		double[] profile = new double[size];
		for (int i = 0; i < size; i++) {
			final double d = i - radius;
			profile[i] = IJMath.erf((d + 0.5) / scale) - IJMath.erf((d - 0.5) / scale);
		}
		float[] pixels = new float[size * size];
		double sum = 0;
		for (int j = 0; j < size; j++)
			for (int i = 0; i < size; i++) sum += profile[j] * profile[i];
		for (int j = 0; j < size; j++)
			for (int i = 0; i < size; i++) pixels[j * size + i] = (float) (profile[j] * profile[i] / sum);
		return new FloatProcessor(size, size, pixels);
	}
}
