/*
 * Tests bdSRRF_ and the fits it uses. Two tests run the command through CommandRunner on ZIP files
 * in a temporary folder: one holds two TIFF frames and the other is empty, so nothing loads. A
 * third fits PSFAndFilterMinimizationFunction directly on a raw image made from spots by a known
 * blur and binning. The last checks the weights from Kernel_LocalSim on random images.
 */
package ElmeVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.io.FileSaver;
import ij.measure.Minimizer;
import ij.process.FloatProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class bdSRRFTest extends CommandRunner {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void fitsFilterAndSigmaOnAStackDataset() throws InterruptedException, IOException {
		// Both file dialogs read the macro key "load", so raw and SRRF are the same stack, m=1
		File dataset = folder.newFile("stack.zip");
		// Each frame, with a background of 0 or 1 and blurred with sigma 1, is stored as one
		// serialized TIFF entry; the dataset reader turns the two entries into two slices.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dataset))) {
			for (int t = 0; t < 2; t++) {
				FloatProcessor frame = BalancingFitsTest.spots(t);
				frame.blurGaussian(1);
				zip.putNextEntry(new ZipEntry("frame" + t + ".tif"));
				zip.write(new FileSaver(new ImagePlus("frame", frame)).serialize());
			}
		}

		// Macro keys answer the dialog: magnification, PSF sigma, the spatial option, and load for
		// both file dialogs.
		run(new bdSRRF_(), "magnification=1 psf-sigma=1 spatial=1 load=[" + dataset + "]");

		String log = IJ.getLog();
		// The kernel must be logged as three rows of three comma-separated values, that is, a 3x3
		// kernel.
		assertTrue(log, log.matches("(?s).*PSF sigma is: [0-9.E-]+\nConvolution kernel is:\n(\\S+, \\S+, \\S+\n){3}.*"));
		assertEquals(2, WindowManager.getImage("stack.zip").getStackSize());
		assertNotNull(WindowManager.getImage("interpolated raw image"));
		assertNotNull(WindowManager.getImage("Filtered SRRF"));
	}

	@Test
	public void stopsWhenTheStackDoesNotLoad() throws InterruptedException, IOException {
		// An empty file yields no frames, so the dataset reader gives null and the command must
		// stop before any filtered result appears.
		run(new bdSRRF_(), "magnification=1 psf-sigma=1 spatial=1 load=[" + folder.newFile("empty.zip") + "]");

		assertNull(WindowManager.getImage("Filtered SRRF"));
	}

	@Test
	public void psfAndFilterFitGivesBackTheSigmaThroughInterpolatedRaw() {
		final int m = BalancingFitsTest.M;
		FloatProcessor srrf = BalancingFitsTest.spots(2);
		FloatProcessor raw = (FloatProcessor) srrf.duplicate();
		// 1.5 raw pixels
		raw.blurGaussian(1.5 * m);
		raw = (FloatProcessor) raw.bin(m);

		bdSRRF_ command = new bdSRRF_();
		// interpolateRaw reads the command's magnification, which is set here by hand because no
		// dialog runs.
		command.magnification = m;
		Minimizer min = new Minimizer();
		min.setFunction(new PSFAndFilterMinimizationFunction(command.interpolateRaw(raw), srrf), 4);
		// The fourth parameter starts at one raw pixel (m SRRF pixels) with a step of m; the true
		// value is 1.5 * m = 3 SRRF pixels.
		min.minimize(new double[] {-0.2, -0.02, 0.87, 1.0 * m}, new double[] {0.1, 0.1, 0.1, m});

		// Binning and the bilinear upscaling blur a little on their own, so the fit lands somewhat
		// above the true sigma (1.69 here); without the upscaling it lands far off.
		assertEquals(1.5, min.getParams()[3] / m, 0.25);
	}

	@Test
	public void localSimWeightsSumToOneAndFavourTheReference() {
		final int w = 12, h = 10;
		// A fixed seed gives the same images, and so the same weights, on every run.
		Random random = new Random(1);
		float[] ref = new float[w * h], other = new float[w * h];
		for (int i = 0; i < w * h; i++) {
			ref[i] = 100 * random.nextFloat();
			other[i] = 100 * random.nextFloat();
		}
		FloatProcessor fpRef = new FloatProcessor(w, h, ref);
		ImageStack ims = new ImageStack(w, h);
		ims.addSlice(new FloatProcessor(w, h, other));
		// Slice 2 is a copy of the reference, so its weight is expected above that of the
		// unrelated slice 1 at every pixel.
		ims.addSlice(fpRef.duplicate());

		// One weight slice is read per input slice, in the same order.
		ImageStack weights = new Kernel_LocalSim().calculate(fpRef, ims, 1);

		float[] wOther = (float[]) weights.getPixels(1), wRef = (float[]) weights.getPixels(2);
		for (int i = 0; i < w * h; i++) {
			// At each pixel the two weights must sum to 1, up to float rounding.
			assertEquals(1, wOther[i] + wRef[i], 1e-5);
			assertTrue(wRef[i] > wOther[i]);
		}
	}
}
