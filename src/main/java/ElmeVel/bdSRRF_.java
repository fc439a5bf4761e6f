/*
 * Dialog command that loads a raw stack and an SRRF stack from files and fits a symmetric 3x3
 * filter together with a PSF sigma relating the two. loadSettings reads the magnification, sigma
 * guess and radius into fields. execute loads both stacks through openImp, interpolates the first
 * raw frame onto the SRRF grid with interpolateRaw, and lets ImageJ's Minimizer fit four
 * parameters through PSFAndFilterMinimizationFunction on the first frames. The first three fitted
 * values fill the kernel, the fourth is reported as the PSF sigma in raw pixels, and the kernel is
 * applied to the first SRRF frame, which is then shown.
 */
package ElmeVel;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.NonBlockingGenericDialog;
import ij.measure.Calibration;
import ij.measure.Minimizer;
import ij.plugin.FolderOpener;
import ij.plugin.filter.Convolver;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import nanoj.core.java.gui._BaseDialog_;
import nanoj.core.java.io.OpenNanoJDataset;

public class bdSRRF_ extends _BaseDialog_{

	private static Kernel_LocalSim KLS = new Kernel_LocalSim();
	
	double sigma;
	int magnification;
	int spatialRadius;
	
	ImagePlus impRaw, impSRRF;
	
	@Override
	public boolean beforeSetupDialog ( String arg ) {
		autoOpenImp = false;
		useSettingsObserver = true;
		return true;
	}

	@Override
	public void setupDialog(){
		gd = new NonBlockingGenericDialog("Balance SRRF...");
		gd.addNumericField("Magnification", getPrefs("magnification", 10), 0);
		gd.addNumericField("PSF-sigma guess", getPrefs("sigma", 1.5), 2);
		gd.addNumericField("Spatial radius", getPrefs("spatialRadius", 1), 0);
		gd.addCheckbox("Show preview", false);
	}

	@Override
	public boolean loadSettings(){

		// Magnification is at least 1, which keeps the interpolated image size nonzero; a negative
		// sigma guess becomes 0.
		magnification = (int) Math.max(gd.getNextNumber(), 1);
		sigma = Math.max(gd.getNextNumber(), 0);
		spatialRadius = (int) gd.getNextNumber();
		showPreview = gd.getNextBoolean();
		
		setPrefs("magnification", magnification);
		setPrefs("sigma", sigma);
		setPrefs("spatialRadius", spatialRadius);
		savePrefs();

		return true;
	}

	@Override
	public void execute() throws InterruptedException, IOException {
		
		// GET IMAGE STACKS
		openImp(0);
		// ImageJ makes a new command for each run, so if a file dialog is cancelled or nothing
		// loads, the field is null and the command stops.
		if (impRaw == null) return;
		openImp(1);
		if (impSRRF == null) return;
		// Working copies, so later steps do not alter the displayed stacks.
		ImageStack imsRaw = impRaw.getImageStack().duplicate();
		ImageStack imsSRRF = impSRRF.getImageStack().duplicate();
		
		Calibration cal = new Calibration();
		cal.pixelWidth = 1;
		cal.pixelHeight = 1;
		
		// FIRST RAW FRAME, INTERPOLATED TO THE SRRF GRID
		final FloatProcessor fpRawCrop = interpolateRaw(imsRaw.getProcessor(1).convertToFloatProcessor());
		
		// FIRST SRRF FRAME
		final FloatProcessor fpSRRFCrop = imsSRRF.getProcessor(1).convertToFloatProcessor();
	
		log.msg("Finding filter and PSF...");
		
		// CREATE CONSTANTS FOR FILTER
		
		double[] initialParameter = new double[4];
	    double[] initialParameterVariation = new double[4];

	    // Initialize parameter values
	    initialParameter[0] = -0.2;
	    initialParameter[1] = -0.02;
	    initialParameter[2] = 0.87;
	    initialParameter[3] = sigma*magnification;

	    // Initialize parameter variations
	    for (int p=0; p<initialParameterVariation.length-1; p++)
	    	initialParameterVariation[p] = 0.1f;
	    // The sigma step is one raw pixel in SRRF units.
	    initialParameterVariation[3] = 1*magnification;
	    	
	    // Optimise convolution kernel
	    Minimizer min = new Minimizer();
	    min.setFunction(new PSFAndFilterMinimizationFunction(fpRawCrop, fpSRRFCrop), 4);
	    min.setStatusAndEsc("Finding Filter: Iteration ", true);
	    min.minimize(initialParameter, initialParameterVariation);
	    
	    double[] convValues = min.getParams();
	    System.out.println(Arrays.toString(min.getParams()));
	    // Dividing by the magnification turns the fitted sigma back into raw pixels.
	    log.msg("PSF sigma is: " + convValues[3]/magnification);
	    
	    // CREATE KERNEL
	    float[] kernel = new float[9];
	    // Row-major 3x3 kernel: corners take the first value, edge neighbours the second and the
	    // centre the third, so it is unchanged by mirroring or a 90-degree rotation.
	    kernel[0] = (float) convValues[0];
	    kernel[1] = (float) convValues[1];
	    kernel[2] = (float) convValues[0];
	    kernel[3] = (float) convValues[1];
	    kernel[4] = (float) convValues[2];
	    kernel[5] = (float) convValues[1];
	    kernel[6] = (float) convValues[0];
	    kernel[7] = (float) convValues[1];
	    kernel[8] = (float) convValues[0];
	    
	    log.msg("Convolution kernel is:");
	    log.msg(kernel[0] + ", " + kernel[1] + ", " + kernel[2]);
	    log.msg(kernel[3] + ", " + kernel[4] + ", " + kernel[5]);
	    log.msg(kernel[6] + ", " + kernel[7] + ", " + kernel[8]);
	    
	    Convolver cv = new Convolver();
	    // Without this, ImageJ's Convolver scales the kernel by the inverse of its sum when that
	    // sum is nonzero, changing the fitted weights.
	    cv.setNormalize(false);
	    FloatProcessor fpSRRFFiltered = (FloatProcessor) fpSRRFCrop.duplicate();
	    // convolveFloat works in place on the duplicate, leaving fpSRRFCrop unchanged.
	    cv.convolveFloat(fpSRRFFiltered, kernel, 3, 3);
	    new ImagePlus("Filtered SRRF",fpSRRFFiltered).show();
	}

	/**
	 * Opens a user-chosen file into impRaw when flag is 0 and into impSRRF otherwise, then shows
	 * it; a cancelled dialog leaves the field as it was.
	 */
	public void openImp(int flag) {

		String impPath;
		
		if (flag == 0) {
			impPath = IJ.getFilePath("Load raw stack...");
		} else {
			impPath = IJ.getFilePath("Load SRRF stack...");
		}
	
		// getFilePath gives null when the file dialog is cancelled.
		if (impPath == null || impPath.equals("")) return;
		else if (impPath.endsWith(".nji") || impPath.endsWith(".njb") || impPath.endsWith(".zip")) if (flag == 0) impRaw = OpenNanoJDataset.openNanoJDataset(impPath); else impSRRF = OpenNanoJDataset.openNanoJDataset(impPath);
		else if (impPath.endsWith(".tif")) {
			// A .tif name containing "00", such as frame_0001.tif, is taken as part of a numbered
			// sequence, and its whole folder is opened as one stack.
			if (impPath.contains("00"))
				if (flag == 0) impRaw = FolderOpener.open(new File(impPath).getParent());
				else impSRRF = FolderOpener.open(new File(impPath).getParent());
			else 
				if (flag == 0) impRaw = IJ.openImage(impPath); else impSRRF = IJ.openImage(impPath);
		}
		else if (flag == 0) impRaw = IJ.openImage(impPath); else impSRRF = IJ.openImage(impPath);

		// Nothing is shown if opening returned null.
		if (flag == 0) { if (impRaw == null) return; } else if (impSRRF == null) return;
		if (flag == 0) impRaw.show(); else impSRRF.show();
	}
	
	public FloatProcessor interpolateRaw(FloatProcessor fpRaw) {
		
		// LINEARLY INTERPOLATED RAW IMAGE TO MATCH THE MAGNIFICATION
		int w = fpRaw.getWidth();
		int h = fpRaw.getHeight();
		// Output is magnification times larger in each dimension.
		FloatProcessor fpInterp = new FloatProcessor(w*magnification,h*magnification);
		fpInterp.setInterpolationMethod(ImageProcessor.BILINEAR);
		float val;
		for(int y = 0; y < h*magnification; y++) {
			for(int x = 0; x < w*magnification; x++) {
				// Output pixel x samples raw coordinate x / magnification: with magnification 10,
				// x = 15 reads raw position 1.5, halfway between columns 1 and 2.
				val = (float) fpRaw.getInterpolatedPixel((double) x/magnification, (double) y/magnification);
				fpInterp.setf(x, y, val);
			}
		}
		// Each call also shows the interpolated image.
		new ImagePlus("interpolated raw image", fpInterp).show();
		return fpInterp;
	}
}
