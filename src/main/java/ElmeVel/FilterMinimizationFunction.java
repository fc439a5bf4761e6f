/*
 * Acts as an objective for ImageJ's Minimizer that scores a symmetric 3x3 filter on an SRRF image
 * against a raw image of the same size. Each call builds the kernel from three parameters (corner,
 * edge, centre) and convolves a fresh SRRF copy with it. It then applies a Gaussian blur with the
 * sigma fixed at construction, removes the copy's mean, and correlates the result with the raw
 * image, whose mean was removed once. The negated Pearson correlation is returned, so a lower
 * value means a closer match.
 */
package ElmeVel;

import ij.measure.UserFunction;
import ij.plugin.filter.Convolver;
import ij.process.FloatProcessor;

import java.util.Arrays;

import nanoj.core.java.array.ArrayMath;

class FilterMinimizationFunction implements UserFunction {
	private final FloatProcessor fpRaw;
	private final FloatProcessor fpSRRF;
	private double newSigma;
	private final int w;
	private final int h;
	private Convolver cv = new Convolver();
	private double previousMinValue = 0;

	FilterMinimizationFunction(FloatProcessor fpRaw, FloatProcessor fpSRRF, double newSigma) {
		this.w = fpRaw.getWidth();
		this.h = fpRaw.getHeight();
		// Both inputs are duplicated so that mean removal here does not change the caller's
		// processors.
		this.fpRaw = (FloatProcessor) fpRaw.duplicate();
		this.fpSRRF = (FloatProcessor) fpSRRF.duplicate();
		this.newSigma = newSigma;
		final float meanRaw = ArrayMath.getAverageValue((float[])fpRaw.getPixels());
		this.fpRaw.subtract(meanRaw);
		// With normalisation off the kernel weights are used as given; if it were on, scaling all
		// three parameters together would leave the result unchanged.
		cv.setNormalize(false);
	}

	@Override
	public double userFunction(double[] params, double p) {
		// x y x
		// y z y
		// x y x
		float[] kernel = new float[9];
		kernel[0] = (float)params[0];
		kernel[1] = (float)params[1];
		kernel[2] = (float)params[0];
		kernel[3] = (float)params[1];
		kernel[4] = (float)params[2];
		kernel[5] = (float)params[1];
		kernel[6] = (float)params[0];
		kernel[7] = (float)params[1];
		kernel[8] = (float)params[0];

		// Convolve
		FloatProcessor fpSRRF = (FloatProcessor) this.fpSRRF.duplicate();
		cv.convolveFloat(fpSRRF, kernel, 3, 3);

		// Blur
		fpSRRF.blurGaussian(newSigma);

		// Remove offset
		final float[] pixelsRaw = (float[])fpRaw.getPixels();
		final float[] pixelsSRRF = (float[])fpSRRF.getPixels();
		final float meanSRRF = ArrayMath.getAverageValue(pixelsSRRF);
		// pixelsSRRF is the processor's own pixel array, so this subtraction changes the values
		// passed to the correlation.
		fpSRRF.subtract(meanSRRF);

		final double similarity = ArrayMath.calculatePPMCC(pixelsRaw, pixelsSRRF, false);
		System.out.println("similarity="+similarity+" array="+Arrays.toString(params));
		return -similarity;
	}
}
