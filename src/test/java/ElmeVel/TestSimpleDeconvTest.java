/*
 * Drives TestSimpleDeconv_ through CommandRunner: once on an SRRF image and a raw image made from
 * it at half gain, blurred and binned by M, checking the PSF and balancing log lines and the
 * result windows, and once with no image open, checking the error that is logged.
 */
package ElmeVel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.process.FloatProcessor;

import org.junit.Test;

public class TestSimpleDeconvTest extends CommandRunner {

	@Test
	public void estimatesThePSFAndBalancesLinearly() throws InterruptedException {
		FloatProcessor srrf = BalancingFitsTest.spots(2);
		FloatProcessor raw = (FloatProcessor) srrf.duplicate();
		// Gain 0.5 and a blur of sigma 2 in SRRF pixels, which is 1 raw pixel after binning by M =
		// 2.
		raw.multiply(0.5);
		raw.blurGaussian(2);
		new ImagePlus("srrf", srrf).show();
		new ImagePlus("raw", raw.bin(BalancingFitsTest.M)).show();

		run(new TestSimpleDeconv_(), "srrf=srrf raw=raw raw_0=[Unknown... (estimate)] similarity=1 "
				+ "maximum=100 minimal=0.001 image=[Linear regression] ratio=0.5");

		String log = IJ.getLog();
		// (?s) lets .* cross line breaks, so the PSF line may sit anywhere in the log.
		assertTrue(log, log.matches("(?s).*PSF-sigma=[0-9.]+ \\([0-9.]+ demagnified\\).*"));
		assertTrue(log, log.contains("Balancing with equation bSRRF(i) = "));
		assertTrue(log, log.contains("Number of iterations = "));
		for (String title: new String[] {"PSF - estimated", "Linear balancing fit", "Linear balancing", "SRRF - linear rebalanced"})
			assertNotNull(title, WindowManager.getImage(title));
	}

	@Test
	public void asksForImagesWhenNoneIsOpen() throws InterruptedException {
		run(new TestSimpleDeconv_(), "");

		assertTrue(IJ.getLog(), IJ.getLog().contains("ERROR: Open the SRRF image and the raw average image first"));
	}
}
