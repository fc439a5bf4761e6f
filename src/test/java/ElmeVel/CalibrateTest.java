/*
 * Runs Calibrate_ through CommandRunner on small float images shown as "projection" and "srrf",
 * then checks the Log window, the ROI Manager and the plot titled PLOT. One test builds three
 * isolated SRRF peaks and expects only those plotted, one passes the check option and expects a
 * point for every pixel, and one gives images of different heights and expects an error and no
 * plot.
 */
package ElmeVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.gui.Plot;
import ij.gui.PointRoi;
import ij.plugin.frame.RoiManager;

import org.junit.Test;

public class CalibrateTest extends CommandRunner {
	private static final String PLOT = "Projection intensity vs. SRRF intensity";

	@Test
	public void maximaOnlyFindsTheSpotsAndPlotsTheirValues() throws InterruptedException {
		int w = 20, h = 16;
		float[] srrf = new float[w * h];
		float[] projection = new float[w * h];
		int[][] spots = {{3, 4}, {15, 2}, {9, 12}};
		for (int s = 0; s < spots.length; s++) {
			// Row-major index of the spot; values grow with s (SRRF 10, 20, 30 and projection 100,
			// 101, 102), so each plotted point can be matched to its spot.
			int i = spots[s][1] * w + spots[s][0];
			srrf[i] = 10 * (s + 1);
			projection[i] = 100 + s;
			// A shoulder that is no maximum
			srrf[i + 1] = 5 * (s + 1);
		}
		show("projection", projection, w, h);
		show("srrf", srrf, w, h);

		run(new Calibrate_(), "projected=projection srrf=srrf");

		assertTrue(IJ.getLog(), IJ.getLog().contains("Found 3 peaks in SRRF image"));
		// The peaks found are expected as one point ROI at index 0 of the ROI Manager.
		PointRoi points = (PointRoi) RoiManager.getInstance().getRoi(0);
		assertEquals(3, points.size());
		Plot plot = plot(PLOT);
		// Peaks come in raster order: (15,2), (3,4), (9,12)
		assertArrayEquals(new float[] {20, 10, 30}, plot.getXValues(), 0);
		// Projection values follow the same raster order: spot 1 (101), then spot 0 (100), then
		// spot 2 (102).
		assertArrayEquals(new float[] {101, 100, 102}, plot.getYValues(), 0);
	}

	@Test
	public void allPixelsPlotsOnePointAPixelInPixelOrder() throws InterruptedException {
		int w = 5, h = 3;
		float[] srrf = new float[w * h];
		float[] projection = new float[w * h];
		// Each pixel gets a distinct pair, srrf i and projection 2*i+1, so the order is checked
		// exactly; for example pixel 4 must plot as (4, 9), and pixel 0 with its zero SRRF value
		// must be included.
		for (int i = 0; i < w * h; i++) {
			srrf[i] = i;
			projection[i] = 2 * i + 1;
		}
		show("projection", projection, w, h);
		show("srrf", srrf, w, h);

		run(new Calibrate_(), "projected=projection srrf=srrf check");

		Plot plot = plot(PLOT);
		assertArrayEquals(srrf, plot.getXValues(), 0);
		assertArrayEquals(projection, plot.getYValues(), 0);
	}

	@Test
	public void sizeMismatchIsLoggedAndNothingIsPlotted() throws InterruptedException {
		// Widths match at 20 and only the heights differ, 10 against 12, so the test passes only
		// if the height is compared too.
		show("projection", new float[20 * 10], 20, 10);
		show("srrf", new float[20 * 12], 20, 12);

		run(new Calibrate_(), "projected=projection srrf=srrf");

		assertTrue(IJ.getLog(), IJ.getLog().contains("Dimensions mismatch - COMPUTER SAYS NO"));
		// plot gives null when no window has this title.
		assertNull(plot(PLOT));
	}
}
