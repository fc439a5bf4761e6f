/*
 * Acts as a Minimizer objective that fits a symmetric 3x3 filter and a Gaussian blur width
 * together. Parameters 0 to 2 give the corner, edge and centre weights, and parameter 3 gives the
 * sigma. Each call filters and blurs a fresh copy of the SRRF image, removes its mean, and returns
 * the negated Pearson correlation with the mean-removed raw image, which must have the same size.
 */
package ElmeVel;

import ij.measure.UserFunction;
import ij.plugin.filter.Convolver;
import ij.process.FloatProcessor;

import java.util.Arrays;

import nanoj.core.java.array.ArrayMath;

class PSFAndFilterMinimizationFunction implements UserFunction {
	private final FloatProcessor fpRaw;
	private final FloatProcessor fpSRRF;
	private Convolver cv = new Convolver();

	PSFAndFilterMinimizationFunction(FloatProcessor fpRaw, FloatProcessor fpSRRF) {
		// Duplicating both inputs keeps the caller's images unchanged by the mean removal.
		this.fpRaw = (FloatProcessor) fpRaw.duplicate();
		this.fpSRRF = (FloatProcessor) fpSRRF.duplicate();
		final float meanRaw = ArrayMath.getAverageValue((float[])fpRaw.getPixels());
		this.fpRaw.subtract(meanRaw);
		// Normalisation is off, so the fitted weights act at their own scale instead of being
		// rescaled to sum to one.
		cv.setNormalize(false);
	}

	@Override
	public double userFunction(double[] params, double p) {
		// x y x
		// y z y
		// x y x
		final double sigma = params[3];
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

		// Limit params
		if (params[2]>1) return 1;
		if (params[2]<0) return 1;

		// Convolve
		FloatProcessor fpSRRF = (FloatProcessor) this.fpSRRF.duplicate();
		cv.convolveFloat(fpSRRF, kernel, 3, 3);

		// Blur
		fpSRRF.blurGaussian(sigma);

		// Remove offset
		final float[] pixelsRaw = (float[])fpRaw.getPixels();
		final float[] pixelsSRRF = (float[])fpSRRF.getPixels();
		final float meanSRRF = ArrayMath.getAverageValue(pixelsSRRF);
		fpSRRF.subtract(meanSRRF);

		final double similarity = ArrayMath.calculatePPMCC(pixelsRaw, pixelsSRRF, false);
		System.out.println("similarity="+similarity+" array="+Arrays.toString(params));
		return -similarity;
	}
}
