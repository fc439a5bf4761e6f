/*
 * Small working replacement for the nanoj dataset reader, written from this project's calls: a .nji,
 * .njb or .zip dataset is read as a ZIP archive of TIFF frames, one slice a frame in entry order.
 */
package nanoj.core.java.io;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.Opener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OpenNanoJDataset {

	/**
	 * Returns the dataset titled with its file name, or null when nothing loads.
	 */
	public static ImagePlus openNanoJDataset(String path) {
		ImageStack ims = null;
		Opener opener = new Opener();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(path))) {
			ZipEntry entry;
			byte[] buffer = new byte[65536];
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.isDirectory()) continue;
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int n;
				while ((n = zis.read(buffer)) > 0) bytes.write(buffer, 0, n);
				ImagePlus frame = opener.openTiff(new ByteArrayInputStream(bytes.toByteArray()), entry.getName());
				if (frame == null) continue;
				if (ims == null) ims = new ImageStack(frame.getWidth(), frame.getHeight());
				ImageStack frames = frame.getStack();
				for (int s = 1; s <= frames.getSize(); s++) ims.addSlice(entry.getName(), frames.getProcessor(s));
			}
		} catch (IOException e) {
			return null;
		}
		if (ims == null) return null;
		return new ImagePlus(new File(path).getName(), ims);
	}
}
