/*
 * Small working replacement for the nanoj NJ_FHT, written from this project's calls.
 */
package nanoj.core.java.image.transform;

import ij.process.FloatProcessor;

public class NJ_FHT {

	/**
	 * Mirrors the whole image in place, in x and in y: the same as reversing its pixel array.
	 */
	public static void flip(FloatProcessor fp) {
		float[] pixels = (float[]) fp.getPixels();
		for (int i = 0, j = pixels.length - 1; i < j; i++, j--) {
			final float v = pixels[i];
			pixels[i] = pixels[j];
			pixels[j] = v;
		}
	}
}
