/*
 * Acts as a Minimizer objective with a single parameter, a Gaussian sigma. Each call blurs a copy
 * of the SRRF image, removes its mean and returns the negated Pearson correlation with the raw
 * image, whose mean was removed once at construction.
 */
package ElmeVel;

import ij.measure.UserFunction;
import ij.process.FloatProcessor;

import nanoj.core.java.array.ArrayMath;

class PSFMinimizationFunction implements UserFunction {
	private final FloatProcessor fpRaw;
	private final FloatProcessor fpSRRF;
	private final int w;
	private final int h;

	PSFMinimizationFunction(FloatProcessor fpRaw, FloatProcessor fpSRRF) {
		this.w = fpRaw.getWidth();
		this.h = fpRaw.getHeight();
		// Both inputs are copied, so the caller's images keep their values.
		this.fpRaw = (FloatProcessor) fpRaw.duplicate();
		this.fpSRRF = (FloatProcessor) fpSRRF.duplicate();
		final float meanRaw = ArrayMath.getAverageValue((float[])fpRaw.getPixels());
		this.fpRaw.subtract(meanRaw);
	}

	@Override
	public double userFunction(double[] params, double p) {
		final double sigma = params[0];

		// Blur
		FloatProcessor fpSRRF = (FloatProcessor) this.fpSRRF.duplicate();
		fpSRRF.blurGaussian(sigma);

		// Remove offset
		final float[] pixelsRaw = (float[])fpRaw.getPixels();
		final float[] pixelsSRRF = (float[])fpSRRF.getPixels();
		final float meanSRRF = ArrayMath.getAverageValue(pixelsSRRF);
		// The subtraction acts on the array that pixelsSRRF refers to, so the correlation sees the
		// offset-free values.
		fpSRRF.subtract(meanSRRF);

		// The correlation pairs pixels element by element, so the raw and SRRF images must have
		// the same size.
		final double similarity = ArrayMath.calculatePPMCC(pixelsRaw, pixelsSRRF, false);
		System.out.println("Sigma="+sigma+" similarity="+similarity);
		return -similarity;
	}
}
