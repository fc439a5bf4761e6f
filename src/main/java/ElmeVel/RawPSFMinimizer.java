/*
 * Estimates the Gaussian blur sigma that best relates an SRRF image to a smaller raw image. The
 * constructor crops matching regions of both images and takes the magnification as their integer
 * width ratio. calculate runs ImageJ's Minimizer over userFunction, which blurs the SRRF crop,
 * bins it down by that ratio and returns the negated correlation with the raw crop. The fitted
 * sigma and a kernel generated from it are kept in public fields.
 */
package ElmeVel;

import ij.measure.Minimizer;
import ij.measure.UserFunction;
import ij.process.FloatProcessor;

import java.awt.Rectangle;
import java.util.Arrays;

import nanoj.core.java.array.ArrayMath;
import nanoj.core.java.image.filtering.ConvolutionKernels;
import nanoj.core.java.image.filtering.Convolve;

class RawPSFMinimizer implements UserFunction {
	private final Convolve cv;
	private final FloatProcessor fpRaw;
	private final FloatProcessor fpSRRF;
	private final int m;
	public FloatProcessor fpRawPSF;
	public double sigma;

	RawPSFMinimizer(Convolve cv, FloatProcessor fpRaw, FloatProcessor fpSRRF) {
		this.cv = cv;
		// Integer division: an SRRF width of 1000 and a raw width of 200 give m = 5, and a
		// non-integer ratio is truncated.
		this.m = fpSRRF.getWidth()/fpRaw.getWidth();

		// Crop
		final int xStart = (int) (fpRaw.getWidth()*0.25);
		final int yStart = (int) (fpRaw.getHeight()*0.25);
		final int rWidth = (int) (fpRaw.getWidth()*0.75);
		final int rHeight = (int) (fpRaw.getHeight()*0.75);
		fpRaw.setRoi(new Rectangle(xStart, yStart, rWidth, rHeight));
		fpSRRF.setRoi(new Rectangle(xStart*m, yStart*m, rWidth*m, rHeight*m));
		this.fpRaw = (FloatProcessor) fpRaw.crop();
		this.fpSRRF = (FloatProcessor) fpSRRF.crop();
	}

	public FloatProcessor calculate() {
		double[] initialParameters = new double[1];
		double[] initialParametersVariation = new double[1];
		// The start of 1.5 raw pixels is expressed in SRRF pixels: with m = 5 the search starts at
		// 7.5 with a step of 0.75.
		initialParameters[0] = 1.5*m;
		initialParametersVariation[0] = 0.1*m;

		// Minimise
		Minimizer min = new Minimizer();
		min.setFunction(this, 1);
		min.setMaxError(0);
		min.setStatusAndEsc("Estimating SRRF: Iteration ", true);
		min.minimize(initialParameters, initialParametersVariation);
		sigma = min.getParams()[0];
		// The sigma is in SRRF pixel units, because the blur is applied before binning.
		fpRawPSF = ConvolutionKernels.genGaussianERFKernel(sigma);
		return fpRawPSF;
	}

	@Override
	public double userFunction(double[] params, double p) {
		System.out.println(Arrays.toString(params));
		final double sigma = params[0];

		// Blur
		FloatProcessor fpSRRF = (FloatProcessor) this.fpSRRF.duplicate();
		fpSRRF.blurGaussian(sigma);

		// Bin
		fpSRRF = (FloatProcessor) fpSRRF.bin(m);

		// Calculate correlation
		final float[] pixelsRaw = (float[]) fpRaw.getPixels();
		final float[] pixelsSRRF = (float[]) fpSRRF.getPixels();
		final double similarity = ArrayMath.calculatePPMCC(pixelsRaw, pixelsSRRF, true);
		return -similarity;
	}
}
