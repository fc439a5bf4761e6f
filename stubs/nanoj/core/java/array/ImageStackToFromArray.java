/*
 * Small working replacement for the nanoj ImageStackToFromArray, written from this project's calls:
 * a stack as one float array, index t*width*height + y*width + x, and back.
 */
package nanoj.core.java.array;

import ij.ImageStack;
import ij.process.FloatProcessor;

public class ImageStackToFromArray {

	public static float[] ImageStackToFloatArray(ImageStack ims) {
		final int widthHeight = ims.getWidth() * ims.getHeight();
		float[] array = new float[widthHeight * ims.getSize()];
		for (int t = 0; t < ims.getSize(); t++) {
			float[] pixels = (float[]) ims.getProcessor(t + 1).convertToFloatProcessor().getPixels();
			System.arraycopy(pixels, 0, array, t * widthHeight, widthHeight);
		}
		return array;
	}

	public static ImageStack ImageStackFromFloatArray(float[] array, int width, int height) {
		final int widthHeight = width * height;
		ImageStack ims = new ImageStack(width, height);
		for (int t = 0; t < array.length / widthHeight; t++) {
			float[] pixels = new float[widthHeight];
			System.arraycopy(array, t * widthHeight, pixels, 0, widthHeight);
			ims.addSlice(new FloatProcessor(width, height, pixels));
		}
		return ims;
	}
}
