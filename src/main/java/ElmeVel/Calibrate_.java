/*
 * A dialog plugin that plots, for chosen pixels of two open images of equal size, the projected
 * image's intensity against the SRRF image's intensity. beforeSetupDialog refuses to run with
 * fewer than two open images. setupDialog offers two image choices and a checkbox, and
 * loadSettings reads them back and stores the checkbox as a preference. execute then looks both
 * images up by title and samples either every pixel or only the peak positions found in the SRRF
 * image. In the peak case the positions are also shown as red points in the ROI Manager on both
 * images.
 */
package ElmeVel;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.NonBlockingGenericDialog;
import ij.gui.Plot;
import ij.gui.PointRoi;
import ij.plugin.frame.RoiManager;
import ij.process.FloatProcessor;

import java.awt.Color;

import nanoj.core.java.gui._BaseDialog_;
import nanoj.kernels.Kernel_CalculatePeaks;

public class Calibrate_ extends _BaseDialog_ {
    ImagePlus impProjection;
    ImagePlus impSRRF;

    Kernel_CalculatePeaks calculatePeaks = new Kernel_CalculatePeaks();

    String projectionTitle;
    String SRRFTitle;
    boolean doAllPixels;

    @Override
    public boolean beforeSetupDialog(String arg) {
        autoOpenImp = false;
        useSettingsObserver = false;
        if (WindowManager.getImageCount() < 2) {
            log.error("Open the projected image and the SRRF image first");
            return false;
        }
        return true;
    }

    @Override
    public void setupDialog() {
        // beforeSetupDialog has made sure that two images are open, since the default choices
        // read entries 0 and 1.
        String[] imageTitles = WindowManager.getImageTitles();
        gd = new NonBlockingGenericDialog("Select images to calibrate");
        gd.addChoice("Projected image...", imageTitles, imageTitles[0]);
        gd.addChoice("SRRF image...", imageTitles, imageTitles[1]);
        gd.addCheckbox("Check to perform for all pixels (otherwise maxima only)", getPrefs("doAllPixels", false));
    }

    @Override
    public boolean loadSettings() {
        // The getNext calls must follow the same order as the addChoice and addCheckbox calls in
        // setupDialog; swapping them would give the projection the SRRF title.
        projectionTitle = gd.getNextChoice();
        SRRFTitle = gd.getNextChoice();
        doAllPixels = gd.getNextBoolean();
        setPrefs("doAllPixels", doAllPixels);
        return true;
    }

    @Override
    public void execute() {
        impProjection = WindowManager.getImage(projectionTitle);
        impSRRF = WindowManager.getImage(SRRFTitle);
        // Both images are sampled at the same indices or coordinates, so their sizes must match;
        // on a mismatch nothing is plotted.
        if (impProjection.getWidth() != impSRRF.getWidth() || impProjection.getHeight() != impSRRF.getHeight()) {
            log.error("Dimensions mismatch - COMPUTER SAYS NO");
            return;
        }

        // Get pixel values
        FloatProcessor fpSRRF = (FloatProcessor) impSRRF.getProcessor();
        FloatProcessor fpProjection = (FloatProcessor) impProjection.getProcessor();

        float[] pixValsSRRF;
        float[] pixValsProjection;
        if (doAllPixels) {
            pixValsSRRF = new float[impSRRF.getWidth() * impSRRF.getHeight()];
            pixValsProjection = new float[impSRRF.getWidth() * impSRRF.getHeight()];

            // getf(i) reads the flat row-major index, so both arrays hold pixels in the same
            // order; a 512x512 pair gives 262144 plot points.
            for (int i=0; i<impSRRF.getWidth() * impSRRF.getHeight(); i++) {
                pixValsSRRF[i] = fpSRRF.getf(i);
                pixValsProjection[i] = fpProjection.getf(i);
            }
        } else {
            // Locate maxima in SRRF image
            calculatePeaks.calculate(fpSRRF, 0);
            float[] xCoordinates = calculatePeaks.getXPoints(0);
            float[] yCoordinates = calculatePeaks.getYPoints(0);
            int numPeaks = xCoordinates.length;
            log.msg("Found " + numPeaks + " peaks in SRRF image");

            pixValsSRRF = new float[numPeaks];
            pixValsProjection = new float[numPeaks];

            PointRoi pr = new PointRoi(xCoordinates, yCoordinates);
            pr.setStrokeColor(Color.RED);
            pr.setFillColor(Color.RED);
            RoiManager rm;
            // An existing ROI Manager is reset, so only this run's points are listed; otherwise a
            // new one is created.
            if (RoiManager.getInstance() == null) { rm = new RoiManager(); }
            else { rm = RoiManager.getInstance(); rm.reset(); }
            rm.addRoi(pr);
            rm.runCommand(impSRRF, "Show All");
            rm.runCommand(impProjection, "Show All");

            for (int i=0; i<numPeaks; i++) {
                // The float peak coordinates are truncated toward zero, so a peak at (12.7, 5.3)
                // samples pixel (12, 5).
                int x = (int) xCoordinates[i];
                int y = (int) yCoordinates[i];
                pixValsSRRF[i] = fpSRRF.getf(x, y);
                pixValsProjection[i] = fpProjection.getf(x, y);
            }
        }

        // SRRF intensity goes on the x axis and projection intensity on the y axis.
        Plot plot = new Plot("Projection intensity vs. SRRF intensity", "SRRF intensity", "Projection Intensity");
        plot.setColor(Color.RED);
        plot.addPoints(pixValsSRRF, pixValsProjection, Plot.CROSS);
        plot.show();
    }
}
