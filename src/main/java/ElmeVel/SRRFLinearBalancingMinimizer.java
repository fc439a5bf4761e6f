/*
 * Fits a linear intensity mapping, gain times SRRF plus offset, so that the SRRF image, once
 * convolved with the raw PSF, best matches the raw image upscaled to the SRRF grid. The
 * constructor crops both images to the same region and prepares the upscaled raw crop. calculate
 * hands this object to ImageJ's Minimizer, which calls userFunction for each trial gain and offset
 * and gets back a mean squared error over the brighter pixels. The fitted values land in the
 * public fields gain, offset and iterations, which showPlot and balance read, so calculate must
 * run before either of them.
 */
package ElmeVel;

import ij.gui.Plot;
import ij.measure.Minimizer;
import ij.measure.UserFunction;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Arrays;

import nanoj.core.java.image.filtering.Convolve;

class SRRFLinearBalancingMinimizer implements UserFunction {
	
	private final Convolve cv;
	public double gain;
	public double offset;
	public int iterations;
	private final FloatProcessor fpRaw;
	private final FloatProcessor fpSRRF;
	private final FloatProcessor fpRawPSF;
	private FloatProcessor fpRawResized;
	private final double threshold;
	private final int w;
	private final int h;
	private final int m;
	private final int wM;
	private final int hM;
	private final int wh;
	
	SRRFLinearBalancingMinimizer(Convolve cv, FloatProcessor fpRaw, FloatProcessor fpSRRF, FloatProcessor fpRawPSF, double threshold) {
		this.cv = cv;
		// Integer ratio of SRRF width to raw width, e.g. 1000 / 100 gives 10; a width that is not
		// an exact multiple is truncated.
		m = fpSRRF.getWidth()/fpRaw.getWidth();
		// The region starts at a quarter of each dimension and spans three quarters, so it reaches
		// the right and bottom edges: a raw width of 100 gives x from 25 to 99, and with m = 10
		// the SRRF region covers x from 250 to 999.
		int xStart = (int) (fpRaw.getWidth()*0.25);
		int yStart = (int) (fpRaw.getHeight()*0.25);
		int rWidth = (int) (fpRaw.getWidth()*0.75);
		int rHeight = (int) (fpRaw.getHeight()*0.75);	
		// setRoi is called on the processors passed in, so the caller's images keep these ROIs
		// after construction.
		fpRaw.setRoi(new Rectangle(xStart, yStart, rWidth, rHeight));
		fpSRRF.setRoi(new Rectangle(xStart*m, yStart*m, rWidth*m, rHeight*m));
		// crop copies only the ROI, so w, h, wM and hM below describe the cropped region, not the
		// full images.
		this.fpRaw = (FloatProcessor) fpRaw.crop();
		this.fpSRRF = (FloatProcessor) fpSRRF.crop();
		this.fpRawPSF = fpRawPSF;
		this.threshold = threshold;
		w = this.fpRaw.getWidth();
		h = this.fpRaw.getHeight();
		wh = w*h;
		wM = this.fpSRRF.getWidth();
		hM = this.fpSRRF.getHeight();
		// The raw crop resized to wM x hM so that its pixel array pairs index for index with the
		// convolved SRRF crop in userFunction.
		fpRawResized = (FloatProcessor) this.fpRaw.duplicate();
		fpRawResized.setInterpolationMethod(ImageProcessor.BICUBIC);
		fpRawResized = (FloatProcessor) fpRawResized.resize(wM,hM);
	}
	
	public void calculate() {
		
		// CALL THE FITTER
		double[] initialParameters = new double[2];
		double[] initialParametersVariation = new double[2];
		double[] parametersResolution = new double[2];
		//initial values
		initialParameters[0] = 0.5; // gain
		initialParameters[1] = 1.5; // offset
		//fitting space
		initialParametersVariation[0] = 0.5;
		initialParametersVariation[1] = 0.1;
		//fitting resolution
		parametersResolution[0] = 0.01;
		parametersResolution[1] = 0.01;
		//init minimizer
		Minimizer min = new Minimizer();
		min.setFunction(this, 2);
		min.setMaxIterations(1000);
		min.setParamResolutions(parametersResolution);
		min.setStatusAndEsc("Balancing SRRF (linear): Iteration ", true);
		//minimize
		min.minimize(initialParameters, initialParametersVariation);
		//get parameters
		gain = min.getParams()[0];
		offset = min.getParams()[1];
		iterations = min.getIterations();
	}

	@Override
	public double userFunction(double[] params, double p) {
		
		System.out.println(Arrays.toString(params));
		
		double gain = params[0];
		double offset = params[1];
		
		// Working on a duplicate keeps the stored crop unchanged across the many minimizer calls.
		FloatProcessor fpSRRF = (FloatProcessor) this.fpSRRF.duplicate();
		float[] pixelsSRRF = (float[]) fpSRRF.getPixels();
		
		for (int n = 0; n < pixelsSRRF.length; n++)
			pixelsSRRF[n] = (float) (gain*pixelsSRRF[n] + offset);
		
		// CONVOLVE THE IMAGES WITH THE RAW PSF
		FloatProcessor fpSRRFConv = cv.convolve2D(fpSRRF, fpRawPSF);
		float[] pixelsSRRFConv = (float[]) fpSRRFConv.getPixels();

		// SRRF MINIMUM AND MAXIMUM
		double min = Double.MAX_VALUE;
		// max starts at 0 rather than the lowest double, so if every convolved value is negative
		// the top of the range stays 0.
		double max = 0;
		for (int i = 0; i < pixelsSRRFConv.length; i++) {
			if (pixelsSRRFConv[i] < min) min = pixelsSRRFConv[i];
			if (pixelsSRRFConv[i] > max) max = pixelsSRRFConv[i];
		}
		
		FloatProcessor fpRawResized = (FloatProcessor) this.fpRawResized.duplicate();
		float[] pixelsRawResized = (float []) fpRawResized.getPixels(); 
		
		// CALCULATE MSE OF PIXELS ABOVE THE INTENSITY THRESHOLD
		double minSRRFForMSE = threshold*(max-min) + min;
		double MSE = 0;
		int counter = 0;
		
		for (int i = 0; i < pixelsSRRFConv.length; i++) {
			if (pixelsSRRFConv[i] > minSRRFForMSE) {
				MSE += (pixelsSRRFConv[i]-pixelsRawResized[i])*(pixelsSRRFConv[i]-pixelsRawResized[i]);
				counter++;
			}
		}
		
		// If no pixel exceeds the cut-off, counter is 0 and the double division yields NaN.
		return MSE / counter;
	}
	
	/**
	 * Draws two scatter plots against the raw crop pixels: the first uses the unbalanced SRRF,
	 * blurred and binned, plus the fitted line; the second uses the SRRF balanced first and then
	 * blurred and binned.
	 */
	public void showPlot() {
		// GET PIXELS
		float[] pixelsRaw = (float[]) fpRaw.getPixels();
		FloatProcessor fpSRRF = (FloatProcessor) this.fpSRRF.duplicate();
		fpSRRF = cv.convolve2D(fpSRRF, fpRawPSF);
		// Binning by m shrinks the wM by hM image back to w by h, so its pixels pair index for
		// index with pixelsRaw.
		fpSRRF = (FloatProcessor) fpSRRF.bin(m);
		float[] pixelsSRRF = (float[]) fpSRRF.getPixels();
		float[] line = new float[pixelsSRRF.length];
		for (int i = 0; i < pixelsSRRF.length; i++)
			line[i] = (float) (gain*pixelsSRRF[i] + offset);
		
		FloatProcessor fpBSRRF = (FloatProcessor) this.fpSRRF.duplicate();
		balance(fpBSRRF);
		fpBSRRF = cv.convolve2D(fpBSRRF, fpRawPSF);
		fpBSRRF = (FloatProcessor) fpBSRRF.bin(m);
		float[] pixelsBSRRF = (float[]) fpBSRRF.getPixels();
		
		// PLOTS
		Plot plot = new Plot("Linear balancing fit","SRRF pixel intensity", "Raw pixel intensity");
		plot.addPoints(pixelsSRRF, pixelsRaw, Plot.DOT);
		plot.setColor(Color.BLUE);
		plot.addPoints(pixelsSRRF, line, Plot.LINE);
		plot.setColor(Color.RED);
		plot.addLegend("Without balancing\nLinear fit");
		plot.show();
		
		Plot plot_ = new Plot("Linear balancing","bSRRF pixel intensity", "Raw pixel intensity");
		plot_.addPoints(pixelsBSRRF, pixelsRaw, Plot.DOT);
		plot_.show();
	}
	
	/**
	 * Applies the fitted gain and offset in place to the given processor; with both fields still
	 * at their default 0, every pixel would become 0.
	 */
	public void balance(FloatProcessor fpSRRF) {
		float[] pixelsSRRF = (float[]) fpSRRF.getPixels();
		for (int n = 0; n < pixelsSRRF.length; n++)
			pixelsSRRF[n] = (float) (gain*pixelsSRRF[n] + offset);	
	}
}
