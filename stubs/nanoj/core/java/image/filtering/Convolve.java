/*
 * Small working replacement for the nanoj Convolve, written from this project's calls: a direct 2D
 * convolution that keeps no state, since the Minimizer calls it from two threads at once.
 */
package nanoj.core.java.image.filtering;

import ij.process.FloatProcessor;

public class Convolve {

	/**
	 * Returns a new processor of the image's size: the image convolved with the kernel centred on
	 * each pixel, edge pixels repeated beyond the border. Any ROI is ignored; the inputs stay
	 * unchanged.
	 */
	public FloatProcessor convolve2D(FloatProcessor image, FloatProcessor kernel) {
		final int w = image.getWidth();
		final int h = image.getHeight();
		final int kw = kernel.getWidth();
		final int kh = kernel.getHeight();
		final int kxc = kw / 2;
		final int kyc = kh / 2;
		final float[] pixels = (float[]) image.getPixels();
		final float[] kernelPixels = (float[]) kernel.getPixels();
		float[] result = new float[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double sum = 0;
				for (int j = 0; j < kh; j++) {
					final int yy = Math.min(Math.max(y + kyc - j, 0), h - 1);
					for (int i = 0; i < kw; i++) {
						final int xx = Math.min(Math.max(x + kxc - i, 0), w - 1);
						sum += kernelPixels[j * kw + i] * pixels[yy * w + xx];
					}
				}
				result[y * w + x] = (float) sum;
			}
		}
		return new FloatProcessor(w, h, result);
	}
}
