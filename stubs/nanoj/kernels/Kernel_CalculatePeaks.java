/*
 * Small working replacement for the nanoj peak finder, written from this project's calls: local
 * maxima of a single image, kept as frame 0.
 */
package nanoj.kernels;

import ij.process.FloatProcessor;

import java.util.Arrays;

public class Kernel_CalculatePeaks {

	private float[] xPoints = new float[0];
	private float[] yPoints = new float[0];

	/**
	 * Finds the pixels above minIntensity that are not below any of their 8 neighbours.
	 */
	public void calculate(FloatProcessor fp, float minIntensity) {
		final int w = fp.getWidth();
		final int h = fp.getHeight();
		final float[] pixels = (float[]) fp.getPixels();
		float[] xs = new float[w * h];
		float[] ys = new float[w * h];
		int nPeaks = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				final float v = pixels[y * w + x];
				if (v <= minIntensity) continue;
				boolean isPeak = true;
				for (int j = Math.max(y - 1, 0); j <= Math.min(y + 1, h - 1) && isPeak; j++)
					for (int i = Math.max(x - 1, 0); i <= Math.min(x + 1, w - 1); i++)
						if (pixels[j * w + i] > v) { isPeak = false; break; }
				if (!isPeak) continue;
				xs[nPeaks] = x;
				ys[nPeaks] = y;
				nPeaks++;
			}
		}
		xPoints = Arrays.copyOf(xs, nPeaks);
		yPoints = Arrays.copyOf(ys, nPeaks);
	}

	public float[] getXPoints(int frame) {
		return xPoints;
	}

	public float[] getYPoints(int frame) {
		return yPoints;
	}
}
