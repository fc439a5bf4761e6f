/*
 * Dialog command that takes an SRRF image, a raw average image and optionally a magnified raw PSF
 * from the open windows and prepares a deconvolution of the SRRF image. execute reads the choices
 * loadSettings stored in fields, loads or estimates the PSF, and optionally rebalances SRRF
 * intensities with a linear or gamma fit. It then normalises the PSF to unit sum and, when no
 * balancing is chosen, applies one multiplicative update in the form of a Richardson–Lucy step
 * against the bicubically upscaled raw image. Finally it computes a local similarity map between
 * the upscaled raw image and the PSF-blurred estimate and smooths that map with the PSF.
 */
package ElmeVel;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.NonBlockingGenericDialog;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import nanoj.core.java.array.ArrayMath;
import nanoj.core.java.gui._BaseDialog_;
import nanoj.core.java.image.filtering.Convolve;
import nanoj.core.java.image.transform.NJ_FHT;
import nanoj.kernels.Kernel_LocalSimilarity;

public class TestSimpleDeconv_ extends _BaseDialog_{

	/**
	 * Index order matters: execute tests balanceMethod against 1 for linear regression and 2 for
	 * the gamma fit, and 0 means no balancing.
	 */
	String[] balanceMethods = {"No intensity balancing", "Linear regression", "Gamma fit"};
	String SRRFTitle, rawAverageTitle, rawPSFTitle;
	int balanceMethod;
	ImagePlus impSRRF, impRawAverage, impRawPSF;
	Convolve cv = new Convolve();
	Kernel_LocalSimilarity ls = new Kernel_LocalSimilarity();
	private int radius, nIterations, balanceInt;
	private float minImprovement, weightSim, weightSE;
	
	@Override
	public boolean beforeSetupDialog ( String arg ) {
		autoOpenImp = false;
		useSettingsObserver = false;
		// With no open window, imageTitles would be empty and setupDialog's default choice
		// imageTitles[0] would fail, so the command stops here.
		if (WindowManager.getImageCount() == 0) {
			log.error("Open the SRRF image and the raw average image first");
			return false;
		}
		return true;
	}
	
	@Override
	public void setupDialog(){
		String[] imageTitles = WindowManager.getImageTitles();
		// Copy of the titles with one extra leading entry that asks for the PSF to be estimated;
		// execute matches that exact text.
		String[] imageTitlesUnknown = new String[imageTitles.length + 1];
		imageTitlesUnknown[0] = "Unknown... (estimate)";
		System.arraycopy(imageTitles, 0, imageTitlesUnknown, 1, imageTitles.length);
		
		gd = new NonBlockingGenericDialog("Select images for colocalization");
		
		// beforeSetupDialog has made sure that an image is open for imageTitles[0].
		gd.addChoice("SRRF image..", imageTitles, imageTitles[0]);
		gd.addChoice("Raw average image..", imageTitles, imageTitles[0]);
		gd.addChoice("Raw PSF image (magnified)..", imageTitlesUnknown, imageTitlesUnknown[0]);
		gd.addNumericField("Similarity radius", getPrefs("radius", 1), 0);
		gd.addNumericField("Maximum number of iterations", getPrefs("nIterations", 100), 0);
		gd.addNumericField("Minimal improvement between iterations", getPrefs("minImprovement",0.001), 6);
		// The balancing method is stored in preferences by its name, not its index, so the default
		// comes back as a choice label.
		gd.addChoice("Image balancing method...", balanceMethods, getPrefs("balanceMethod", balanceMethods[0]));
		gd.addSlider("Ratio of frequency similarity:intensity similarity in weighting", 0, 1, getPrefs("weightSim", 0.5f));
	}

	public boolean loadSettings(){

		// GenericDialog returns choices and numbers in the order they were added, so these reads
		// must follow setupDialog; the slider value comes back through getNextNumber as the fourth
		// number.
		SRRFTitle = gd.getNextChoice();
		rawAverageTitle = gd.getNextChoice();
		rawPSFTitle = gd.getNextChoice();
		radius = (int) gd.getNextNumber();
		nIterations = (int) gd.getNextNumber();
		minImprovement = (float) gd.getNextNumber();
		balanceMethod = gd.getNextChoiceIndex();
		weightSim = (float) gd.getNextNumber();
		
		setPrefs("radius", radius);
		setPrefs("nIterations", nIterations);
		setPrefs("minImprovement", minImprovement);
		setPrefs("balanceMethod", balanceMethods[balanceMethod]);
		setPrefs("weightSim", weightSim);
		savePrefs();

		return true;
	}
	
	public void execute() {
		
		FloatProcessor fpSRRF = WindowManager.getImage(SRRFTitle).getProcessor().convertToFloatProcessor();
		FloatProcessor fpRAW = WindowManager.getImage(rawAverageTitle).getProcessor().convertToFloatProcessor();
		
		int w = fpRAW.getWidth();
		int h = fpRAW.getHeight();
		int wM = fpSRRF.getWidth();
		int hM = fpSRRF.getHeight();
		// Integer magnification from the widths, e.g. 1000 / 100 gives 10.
		int m = wM/w;
		
		// GET THE PSF
		FloatProcessor fpRawPSF = null;
		// Any title other than the estimate entry is taken as an open PSF image; otherwise the PSF
		// is fitted from the raw and SRRF images.
		if (!"Unknown... (estimate)".equals(rawPSFTitle))
			fpRawPSF = WindowManager.getImage(rawPSFTitle).getProcessor().convertToFloatProcessor();
		else {
			log.status("Estimating PSF...");
			RawPSFMinimizer rawPSFMinimizer = new RawPSFMinimizer(cv, fpRAW, fpSRRF);
			fpRawPSF = rawPSFMinimizer.calculate();
			new ImagePlus("PSF - estimated", fpRawPSF).show();
			// The fitted sigma is in SRRF pixels; dividing by m gives it in raw pixels.
			log.msg("PSF-sigma=" + rawPSFMinimizer.sigma + " ("+ rawPSFMinimizer.sigma/m + " demagnified)");
		}
		
		// BALANCING
		if (balanceMethod == 1) {
			log.status("Balancing SRRF - linear regression...");
			// The 0.01 threshold limits the fit error to convolved pixels above 1% of their range.
			SRRFLinearBalancingMinimizer srrfLinearBalancingMinimizer = new SRRFLinearBalancingMinimizer(cv, fpRAW, fpSRRF, fpRawPSF, 0.01);
			srrfLinearBalancingMinimizer.calculate();
			srrfLinearBalancingMinimizer.showPlot();
			log.msg("Balancing with equation bSRRF(i) = " + srrfLinearBalancingMinimizer.gain + " * SRRF(i) + " + srrfLinearBalancingMinimizer.offset);
			log.msg("Number of iterations = " + srrfLinearBalancingMinimizer.iterations);
			// balance rescales fpSRRF in place, so every step below uses the rebalanced
			// intensities.
			srrfLinearBalancingMinimizer.balance(fpSRRF);
			new ImagePlus("SRRF - linear rebalanced", fpSRRF).show();
		}
		
		// This status is set whichever method was chosen.
		log.status("Balancing SRRF...");
		if (balanceMethod == 2) {
			SRRFBalancingMinimizer srrfBalancingMinimizer = new SRRFBalancingMinimizer(cv, fpRAW, fpSRRF, fpRawPSF);
			srrfBalancingMinimizer.calculate();
			srrfBalancingMinimizer.showPlot();
			log.msg("Balancing with equation bSRRF(i) = " + srrfBalancingMinimizer.gain + " * SRRF(i)^" + srrfBalancingMinimizer.gamma + " + " + srrfBalancingMinimizer.offset);
			srrfBalancingMinimizer.balance(fpSRRF);
			new ImagePlus("SRRF - gamma rebalanced", fpSRRF).show();
		}
		
		// DEBLUR SRRF
		log.status("Deconvolving SRRF...");
		
		// normalise the PSF to unit sum
		double sum = 0;
		// The normalisation changes fpRawPSF's own pixel array; a sum of 0 would turn the values
		// into infinities or NaN.
		float[] pixelsPSF = (float[]) fpRawPSF.getPixels();
		for (int i = 0; i < pixelsPSF.length; i++) sum += pixelsPSF[i];
		for (int i = 0; i < pixelsPSF.length; i++) pixelsPSF[i] /= sum;
		
		FloatProcessor fpPSFFlip = (FloatProcessor)fpRawPSF.duplicate();
		// The mirrored PSF serves as the correlation step of the update below.
		NJ_FHT.flip(fpPSFFlip);

		// Raw average upscaled bicubically to the SRRF size, so its pixels pair index for index
		// with the SRRF arrays.
		FloatProcessor fpImaged = (FloatProcessor) fpRAW.duplicate();
		fpImaged.setInterpolationMethod(ImageProcessor.BICUBIC);
		fpImaged = (FloatProcessor) fpImaged.resize(fpSRRF.getWidth(), fpSRRF.getHeight());
		FloatProcessor fpSRRFOriginal;
		FloatProcessor fpEstimate;
		
		if (balanceMethod == 0) {
			
			// Blur the SRRF with the PSF, divide the upscaled raw image by that blur, blur the
			// ratio with the mirrored PSF, then multiply the SRRF by it pixel by pixel; where the
			// blur already matches the raw image the ratio is 1, and with a unit-sum PSF the
			// factor stays near 1 away from the borders.
			FloatProcessor fpEstimateCvPSF = cv.convolve2D(fpSRRF, fpRawPSF);
			FloatProcessor fpDivided = new FloatProcessor(wM, hM, ArrayMath.divideWithZeroDivisionCheck((float[])fpImaged.getPixels(), (float[])fpEstimateCvPSF.getPixels()));
			FloatProcessor fpDividedCvFlip = cv.convolve2D(fpDivided, fpPSFFlip);
			FloatProcessor fpSRRFDeconv1 = new FloatProcessor(wM, hM);
			fpSRRFDeconv1.setPixels(ArrayMath.multiply((float[])fpSRRF.getPixels(), (float[])fpDividedCvFlip.getPixels()));
			
			// Two separate copies, so changing the estimate leaves the kept original untouched.
			fpSRRFOriginal = (FloatProcessor) fpSRRFDeconv1.duplicate();
			fpEstimate = (FloatProcessor) fpSRRFDeconv1.duplicate();
			
		}
		
		else {
		
			// With balancing, the rebalanced SRRF is used as it is, without the update step.
			fpSRRFOriginal = (FloatProcessor) fpSRRF.duplicate();
			fpEstimate = (FloatProcessor) fpSRRF.duplicate();
			
		}
		
		// LOCAL SIMILARITY OF THE ORIGINAL ESTIMATE
		float weightSE = 1 - weightSim;
		ImageStack is = new ImageStack(wM, hM);
		// Similarity is measured between the upscaled raw image and the original estimate
		// reblurred by the PSF, over the radius from the dialog.
		FloatProcessor fpSimilarityOriginal = ls.calculate(fpImaged, cv.convolve2D(fpSRRFOriginal, fpRawPSF), radius);
		fpSimilarityOriginal = cv.convolve2D(fpSimilarityOriginal, fpRawPSF);
	
	}
	
	/**
	 * Returns a new array holding 1 minus each element and leaves the input unchanged, e.g. [0.2,
	 * 1] gives [0.8, 0].
	 */
	public float[] oneMinus(float[] array) {
		float[] array_ = array.clone();
		for (int i = 0; i < array.length; i++) {
			array_[i] = 1 - array[i];
		}
		return array_;
	}	
}
