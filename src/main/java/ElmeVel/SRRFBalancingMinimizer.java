/*
 * Fits the mapping gain*v^gamma+offset that makes an SRRF image, once blurred by a given raw PSF
 * and binned to raw pixel size, match a raw image. The constructor crops matching regions of both
 * images. calculate first sets offset from the dimmest tenth of each image. It then has ImageJ's
 * Minimizer search gain and gamma through userFunction, which returns the mean squared error.
 * balance applies the fitted public fields to any processor. showPlot compares raw intensities
 * with the binned SRRF before and after balancing.
 */
package ElmeVel;

import ij.gui.Plot;
import ij.measure.Minimizer;
import ij.measure.UserFunction;
import ij.process.FloatProcessor;

import java.awt.Rectangle;
import java.util.Arrays;

import nanoj.core.java.array.ArrayMath;
import nanoj.core.java.image.filtering.Convolve;

class SRRFBalancingMinimizer implements UserFunction {
	private final Convolve cv;
	public double gain;
	public double offset;
	public double gamma;
	private final FloatProcessor fpRaw;
	private final FloatProcessor fpSRRF;
	private final FloatProcessor fpRawPSF;
	private final int w;
	private final int h;
	private final int m;
	private final int wM;
	private final int hM;
	private final int wh;

	SRRFBalancingMinimizer(Convolve cv, FloatProcessor fpRaw, FloatProcessor fpSRRF, FloatProcessor fpRawPSF) {
		this.cv = cv;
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
		this.fpRawPSF = fpRawPSF;
		this.w = this.fpRaw.getWidth();
		this.h = this.fpRaw.getHeight();
		this.wh = w*h;
		this.wM = this.fpSRRF.getWidth();
		this.hM = this.fpSRRF.getHeight();
	}

	public void calculate() {
		// Estimate background from both images
		int nPixelsToCollect=(int) (fpSRRF.getPixelCount()*0.1);
		final float[] pixelsSRRF = (float[]) fpSRRF.getPixels();
		final float[] pixelsSRRFSorted = pixelsSRRF.clone();
		Arrays.sort(pixelsSRRFSorted);
		// Running mean over sorted non-zero SRRF values: the values 2 and 4 give 2 and then 3.
		// Zero pixels are skipped. With 10000 pixels the limit is 1000, and since the loop breaks
		// once counter reaches it, 999 values are averaged.
		int counter = 1;
		double SRRFOffset = 0;
		for (int n=0; n<pixelsSRRFSorted.length; n++) {
			if (pixelsSRRFSorted[n]==0) continue;
			SRRFOffset += (pixelsSRRFSorted[n]-SRRFOffset)/counter;
			counter++;
			if (counter>=nPixelsToCollect) break;
		}
		nPixelsToCollect=(int) (fpRaw.getPixelCount()*0.1);
		final float[] pixelsRaw = (float[]) fpRaw.getPixels();
		final float[] pixelsRawSorted = pixelsRaw.clone();
		Arrays.sort(pixelsRawSorted);
		double RawOffset = 0;
		// Raw background is the same running mean over the lowest sorted raw values, with zeros
		// included.
		for (int n=0; n<Math.min(pixelsSRRFSorted.length, nPixelsToCollect); n++) {
			RawOffset += (pixelsRawSorted[n]-RawOffset)/(n+1);
		}
		System.out.println("SRRFOffset="+SRRFOffset+" RawOffset="+RawOffset);
		// The offset is fixed before the search, and only gain and gamma vary; a raw background of
		// 100 and an SRRF background of 20 give an offset of 80.
		offset = RawOffset-SRRFOffset;

		// Optimise
		double[] initialParameters = new double[2];
		double[] initialParametersVariation = new double[2];
		double[] parametersResolution = new double[2];
		// Gain starts at 0.5 with a step of 0.5, and gamma starts at 1.5 with a step of 0.1. Both
		// are resolved to 0.01, over at most 100 iterations.
		initialParameters[0] = 0.5; initialParametersVariation[0] = 0.5; parametersResolution[0] = 0.01;
		initialParameters[1] = 1.5; initialParametersVariation[1] = 0.1; parametersResolution[1] = 0.01;

		// Minimise
		Minimizer min = new Minimizer();
		min.setFunction(this, 2);
		min.setMaxIterations(100);
		min.setParamResolutions(parametersResolution);
		min.setStatusAndEsc("Balancing SRRF: Iteration ", true);
		min.minimize(initialParameters, initialParametersVariation);

		gain = min.getParams()[0];
		gamma = min.getParams()[1];
	}

	@Override
	public double userFunction(double[] params, double p) {
		System.out.println(Arrays.toString(params));
		final double gain = params[0];
		final double gamma = params[1];

		// Balance
		FloatProcessor fpSRRF = (FloatProcessor) this.fpSRRF.duplicate();
		float[] pixelsSRRF = (float[])fpSRRF.getPixels();
		for (int n=0; n<pixelsSRRF.length; n++) {
			// Example: gain 0.5, gamma 2, offset 10 map a pixel value of 4 to 0.5*16+10 = 18. A
			// negative pixel with a non-integer gamma gives NaN.
			pixelsSRRF[n] = (float) (gain*Math.pow(pixelsSRRF[n], gamma)+offset);
		}

		// Blur
		fpSRRF = cv.convolve2D(fpSRRF, fpRawPSF);

		// Bin
		fpSRRF = (FloatProcessor) fpSRRF.bin(m);

		// Calculate MSE
		return ArrayMath.calculateMSE((float[]) fpRaw.getPixels(), (float[]) fpSRRF.getPixels());
	}

	/**
	 * Call this after calculate: before that, gain, gamma and offset are 0, so balance maps every
	 * pixel to 0.
	 */
	public void showPlot() {
		final float[] pixelsRaw = (float[]) fpRaw.getPixels();

		// SRRF
		FloatProcessor fpSRRF = (FloatProcessor) this.fpSRRF.duplicate();
		fpSRRF = cv.convolve2D(fpSRRF, fpRawPSF);
		fpSRRF = (FloatProcessor) fpSRRF.bin(m);
		final float[] pixelsSRRF = (float[]) fpSRRF.getPixels();

		// BSRRF
		FloatProcessor fpBSRRF = (FloatProcessor) this.fpSRRF.duplicate();
		balance(fpBSRRF);
		fpBSRRF = cv.convolve2D(fpBSRRF, fpRawPSF);
		fpBSRRF = (FloatProcessor) fpBSRRF.bin(m);
		final float[] pixelsBSRRF = (float[]) fpBSRRF.getPixels();

		Plot plot = new Plot("With balancing", "bSRRF pixel intensity", "Raw pixel intensity");
		plot.addPoints(pixelsBSRRF, pixelsRaw, Plot.DOT);
		plot.show();

		Plot plot2 = new Plot("Without balancing", "SRRF pixel intensity", "Raw pixel intensity");
		plot2.addPoints(pixelsSRRF, pixelsRaw, Plot.DOT);
		plot2.show();
	}

	/**
	 * Changes the given processor in place, using the same formula as userFunction with the stored
	 * gain, gamma and offset.
	 */
	public void balance(FloatProcessor fpSRRF) {
		final float[] pixelsSRRF = (float[]) fpSRRF.getPixels();
		for (int n=0; n<pixelsSRRF.length; n++) {
			pixelsSRRF[n] = (float) (gain*Math.pow(pixelsSRRF[n], gamma)+offset);
		}
	}

}
