/*
 * Small working replacement for the nanoj local similarity kernel, written from this project's
 * calls: a local Pearson correlation of two images.
 */
package nanoj.kernels;

import ij.process.FloatProcessor;

public class Kernel_LocalSimilarity {

	/**
	 * Pearson correlation of a and b over the (2*radius+1)^2 window around each pixel, edge pixels
	 * repeated; 0 where either window has no variance.
	 */
	public FloatProcessor calculate(FloatProcessor fpA, FloatProcessor fpB, int radius) {
		final int w = fpA.getWidth();
		final int h = fpA.getHeight();
		final float[] pixelsA = (float[]) fpA.getPixels();
		final float[] pixelsB = (float[]) fpB.getPixels();
		final int windowSize = (2 * radius + 1) * (2 * radius + 1);
		float[] result = new float[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double meanA = 0, meanB = 0;
				for (int j = y - radius; j <= y + radius; j++)
					for (int i = x - radius; i <= x + radius; i++) {
						final int idx = clampedIndex(i, j, w, h);
						meanA += pixelsA[idx];
						meanB += pixelsB[idx];
					}
				meanA /= windowSize;
				meanB /= windowSize;
				double covariance = 0, squareSumA = 0, squareSumB = 0;
				for (int j = y - radius; j <= y + radius; j++)
					for (int i = x - radius; i <= x + radius; i++) {
						final int idx = clampedIndex(i, j, w, h);
						final double vA = pixelsA[idx] - meanA;
						final double vB = pixelsB[idx] - meanB;
						covariance += vA * vB;
						squareSumA += vA * vA;
						squareSumB += vB * vB;
					}
				if (squareSumA > 0 && squareSumB > 0)
					result[y * w + x] = (float) (covariance / Math.sqrt(squareSumA * squareSumB));
			}
		}
		return new FloatProcessor(w, h, result);
	}

	private static int clampedIndex(int x, int y, int w, int h) {
		return Math.min(Math.max(y, 0), h - 1) * w + Math.min(Math.max(x, 0), w - 1);
	}
}
