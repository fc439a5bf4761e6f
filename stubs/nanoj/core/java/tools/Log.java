/*
 * Small working replacement for the nanoj Log, written from this project's calls: messages go to
 * ImageJ's Log window, status lines to its status bar.
 */
package nanoj.core.java.tools;

import ij.IJ;

public class Log {

	public void msg(String text) {
		IJ.log(text);
	}

	/**
	 * Written to the Log window, marked as an error; no modal dialog.
	 */
	public void error(String text) {
		IJ.log("ERROR: " + text);
	}

	public void status(String text) {
		IJ.showStatus(text);
	}
}
