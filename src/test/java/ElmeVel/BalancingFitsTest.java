package ElmeVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.process.FloatProcessor;

import org.junit.Test;

import nanoj.core.java.array.ArrayMath;
import nanoj.core.java.image.filtering.ConvolutionKernels;
import nanoj.core.java.image.filtering.Convolve;

/**
 * The fits that TestSimpleDeconv rests on, on an SRRF image of Gaussian spots and a raw image made
 * from it by a known balance, blur and binning by M.
 */
public class BalancingFitsTest {
	/**
	 * M is the magnification: a raw image is an SRRF image binned by M, so raw images are W wide
	 * and SRRF images W*M.
	 */
	static final int M = 2;
	static final int W = 16;
	private final Convolve cv = new Convolve();

	/** Spots inside the central crop that the minimizers fit on, on a flat background. */
	static FloatProcessor spots(double background) {
		// Each spot is {x, y, amplitude} in SRRF pixels.
		double[][] spots = {{14, 15, 40}, {24, 17, 25}, {17, 25, 30}, {25, 24, 50}};
		FloatProcessor fp = new FloatProcessor(W * M, W * M);
		for (int y = 0; y < W * M; y++)
			for (int x = 0; x < W * M; x++) {
				double v = background;
				// Each spot adds its amplitude times a Gaussian of sigma 1.5 SRRF pixels around
				// its centre.
				for (double[] s: spots)
					v += s[2] * Math.exp(-((x - s[0]) * (x - s[0]) + (y - s[1]) * (y - s[1])) / (2 * 1.5 * 1.5));
				fp.setf(x, y, (float) v);
			}
		return fp;
	}

	/**
	 * Models the raw image: blur at SRRF scale with the PSF, then bin by M.
	 */
	private FloatProcessor blurAndBin(FloatProcessor fp, FloatProcessor psf) {
		return (FloatProcessor) cv.convolve2D(fp, psf).bin(M);
	}

	@Test
	public void rawPSFMinimizerFindsTheBlurSigma() {
		FloatProcessor srrf = spots(2);
		FloatProcessor raw = (FloatProcessor) srrf.duplicate();
		// The sigma is in SRRF pixels, and the minimizer must report it in those same units.
		raw.blurGaussian(2.4);
		raw = (FloatProcessor) raw.bin(M);

		RawPSFMinimizer minimizer = new RawPSFMinimizer(cv, raw, srrf);
		FloatProcessor psf = minimizer.calculate();

		assertEquals(2.4, minimizer.sigma, 0.05);
		assertEquals(psf.getWidth(), psf.getHeight());
		// An odd size gives the PSF a centre pixel.
		assertEquals(1, psf.getWidth() % 2);
	}

	@Test
	public void linearBalancingFindsGainAndOffset() {
		FloatProcessor psf = ConvolutionKernels.genGaussianERFKernel(2);
		FloatProcessor srrf = spots(0);
		FloatProcessor balanced = (FloatProcessor) srrf.duplicate();
		// The minimizer must recover gain 0.3 and offset 4, as raw = blurred(0.3 * srrf + 4).
		balanced.multiply(0.3);
		balanced.add(4);
		FloatProcessor raw = blurAndBin(balanced, psf);

		SRRFLinearBalancingMinimizer minimizer = new SRRFLinearBalancingMinimizer(cv, raw, srrf, psf, 0.01);
		minimizer.calculate();

		assertEquals(0.3, minimizer.gain, 0.03);
		assertEquals(4, minimizer.offset, 0.3);
	}

	@Test
	public void gammaBalancingFindsGainAndGamma() {
		FloatProcessor psf = ConvolutionKernels.genGaussianERFKernel(2);
		// With a background of 1, any gamma leaves it at 1, so the offset estimated from the
		// dimmest pixels is the true one when the gain is 1.
		FloatProcessor srrf = spots(1);
		FloatProcessor balanced = (FloatProcessor) srrf.duplicate();
		// The gamma comes before the offset, so raw = blurred(srrf^1.3 + 3).
		balanced.gamma(1.3);
		balanced.add(3);
		FloatProcessor raw = blurAndBin(balanced, psf);

		SRRFBalancingMinimizer minimizer = new SRRFBalancingMinimizer(cv, raw, srrf, psf);
		minimizer.calculate();

		assertEquals(1, minimizer.gain, 0.05);
		assertEquals(1.3, minimizer.gamma, 0.03);
	}
}
