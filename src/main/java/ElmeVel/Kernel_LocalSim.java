/*
 * For each pixel of each frame in a stack, computes a local Pearson correlation over a square
 * window between a reference frame and that frame. It then rescales these values so that each
 * pixel's weights across all frames sum to one. calculate sets the shared dimensions and buffers,
 * uploads them and runs the kernel twice. The step field selects which pass run performs. The
 * first pass covers width*height*frames items, and the second covers width*height items and
 * rewrites the first pass's output in place. The result is returned as a stack of weights with one
 * slice per input frame.
 */
package ElmeVel;

import com.amd.aparapi.Kernel;

import ij.ImageStack;
import ij.process.FloatProcessor;

import nanoj.core.java.aparapi.NJKernel;
import nanoj.core.java.array.ImageStackToFromArray;
import nanoj.core.java.tools.Log;

class Kernel_LocalSim extends NJKernel {
	private static final int STEP_CALCULATE_SIMILARITY = 0;
	private static final int STEP_CALCULATE_WEIGHTED_AVERAGE = 1;

	/* Kernel parameters */
	private int width;
	private int height;
	private int widthM1;
	private int heightM1;
	private int widthHeight;
	private int nTimePoints;

	/* Buffers */
	private float[] pixelsRef;
	private float[] pixelsStack;
	private float[] pixelsNormalizedSimilarity;

	/* Internal variables */
	private int spatialRadius;
	private int spatialRadiusWindowSize;
	private int step;

	private Log log = new Log();

	public ImageStack calculate(FloatProcessor refFrame, ImageStack ims, int spatialRadius) {
		width = ims.getWidth();
		height = ims.getHeight();
		nTimePoints = ims.getSize();
		widthHeight = width * height;
		widthM1 = width - 1;
		heightM1 = height - 1;
		this.spatialRadius = spatialRadius;
		// The window side is 2r+1, so a radius of 2 gives 5x5 = 25 samples.
		spatialRadiusWindowSize = (int) pow(2 * spatialRadius + 1, 2);

		// The reference frame is indexed with the stack's width and height, so it must have the
		// same dimensions.
		pixelsRef = (float[])refFrame.getPixels();
		pixelsStack = ImageStackToFromArray.ImageStackToFloatArray(ims);
		pixelsNormalizedSimilarity = new float[pixelsStack.length];

		// In explicit mode buffers move only through put and get, so the get after the second pass
		// is what brings the results back.
		setExplicit(true);
		setExecutionMode(Kernel.EXECUTION_MODE.JTP);
		put(pixelsRef);
		put(pixelsStack);
		put(pixelsNormalizedSimilarity);

		step = STEP_CALCULATE_SIMILARITY;
		execute(pixelsStack.length);

		// This pass must follow the similarity pass, because it reads and overwrites that pass's
		// values.
		step = STEP_CALCULATE_WEIGHTED_AVERAGE;
		execute(pixelsRef.length);

		get(pixelsNormalizedSimilarity);
		return ImageStackToFromArray.ImageStackFromFloatArray(pixelsNormalizedSimilarity, width, height);
	}

	@Override
	public void run() {
		if (step == STEP_CALCULATE_SIMILARITY) calculateSimilarity();
		else if (step == STEP_CALCULATE_WEIGHTED_AVERAGE) calculateWeightedAverage();
	}


	private void calculateSimilarity() {
		final int pixelIdx = getGlobalId();
		// Example: width 100 and height 50, index 5123 gives x = 23, y = 51 % 50 = 1 and t = 5123
		// / 5000 = 1.
		final int x = (pixelIdx % width);
		final int y = (pixelIdx / width) % height;
		final int t = (pixelIdx / widthHeight);

		// Calculate local average
		float mean0 = 0;
		float mean1 = 0;
		for (int j=y-spatialRadius; j<=y+spatialRadius; j++) {
			for (int i=x-spatialRadius; i<=x+spatialRadius; i++) {
				// The reference is always read at slice 0 of its own array, and getIdx3BC clamps
				// coordinates so windows at the border reuse edge pixels.
				final float v0 = pixelsRef[getIdx3BC(i, j, 0)];
				final float v1 = pixelsStack[getIdx3BC(i, j, t)];
				// Dividing each sample by the window size builds the mean while summing.
				mean0+=v0/spatialRadiusWindowSize;
				mean1+=v1/spatialRadiusWindowSize;
			}
		}

		// Calculate covariance
		float covariance = 0;
		float squareSum1 = 0;
		float squareSum2 = 0;
		for (int j=y-spatialRadius; j<=y+spatialRadius; j++) {
			for (int i=x-spatialRadius; i<=x+spatialRadius; i++) {
				final float v0 = pixelsRef[getIdx3BC(i, j, 0)]-mean0;
				final float v1 = pixelsStack[getIdx3BC(i, j, t)]-mean1;
				covariance += v0*v1;
				squareSum1 += v0*v0;
				squareSum2 += v1*v1;
			}
		}

		// Calculate Pearson product moment correlation coefficient
		float similarity = 0;
		// A window with near-zero variance in either image gets 0 instead of dividing by almost
		// nothing. The max then raises that value, and any negative correlation, to 1e-4, so every
		// weight is positive and each pixel's sum in the next pass is never zero.
		if (squareSum1>1e-2f && squareSum2>1e-2f) similarity = covariance / sqrt(squareSum1* squareSum2);
		similarity = max(1e-4f, similarity);
		pixelsNormalizedSimilarity[pixelIdx] = similarity;
	}

	private void calculateWeightedAverage() {
		// Normalise the similarities of each pixel so they sum to one over time
		final int pixelIdx = getGlobalId();
		float weightSum = 0;
		// t*widthHeight + pixelIdx picks the same pixel in every frame; correlations 0.6 and 0.2
		// over two frames become 0.75 and 0.25.
		for (int t=0; t<nTimePoints; t++) {
			weightSum += pixelsNormalizedSimilarity[t*widthHeight + pixelIdx];
		}
		for (int t=0; t<nTimePoints; t++) {
			pixelsNormalizedSimilarity[t*widthHeight + pixelIdx] /= weightSum;
		}
	}

	/* Assumes row wise */
	private int getIdx3(int x, int y, int t) {
		final int pt = t*widthHeight;
		final int pf = y*width + x;
		return pt+pf;
	}

	private int getIdx3BC(int x, int y, int t) {
		// Clamping to the image, x = -2 becomes 0 and x = width + 1 becomes width - 1.
		x = min(max(0, x), widthM1);
		y = min(max(0, y), heightM1);
		final int pt = t*widthHeight;
		final int pf = y*width + x;
		return pt+pf;
	}
}
