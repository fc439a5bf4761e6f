/*
 * Small working replacement for the nanoj dialog base, written from this project's calls: runs a
 * command's dialog, reads its settings and executes it, keeping settings in ImageJ's Prefs.
 */
package nanoj.core.java.gui;

import ij.IJ;
import ij.Prefs;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;

import java.io.IOException;

import nanoj.core.java.tools.Log;

public abstract class _BaseDialog_ implements PlugIn {

	protected NonBlockingGenericDialog gd;
	protected Log log = new Log();
	protected boolean autoOpenImp;
	protected boolean useSettingsObserver;
	protected boolean showPreview;

	public abstract boolean beforeSetupDialog(String arg);

	public abstract void setupDialog();

	public abstract boolean loadSettings();

	public abstract void execute() throws InterruptedException, IOException;

	@Override
	public void run(String arg) {
		if (!beforeSetupDialog(arg)) return;
		setupDialog();
		gd.showDialog();
		if (gd.wasCanceled()) return;
		if (!loadSettings()) return;
		try {
			execute();
		} catch (InterruptedException | IOException e) {
			IJ.handleException(e);
		}
	}

	// Prefs keys hold the command's class name, e.g. "ElmeVel.bdSRRF_.sigma"
	private String prefsKey(String key) {
		return getClass().getName() + "." + key;
	}

	public int getPrefs(String key, int defaultValue) {
		return (int) Prefs.get(prefsKey(key), defaultValue);
	}

	public float getPrefs(String key, float defaultValue) {
		return (float) Prefs.get(prefsKey(key), defaultValue);
	}

	public double getPrefs(String key, double defaultValue) {
		return Prefs.get(prefsKey(key), defaultValue);
	}

	public boolean getPrefs(String key, boolean defaultValue) {
		return Prefs.get(prefsKey(key), defaultValue);
	}

	public String getPrefs(String key, String defaultValue) {
		return Prefs.get(prefsKey(key), defaultValue);
	}

	public void setPrefs(String key, int value) {
		Prefs.set(prefsKey(key), value);
	}

	public void setPrefs(String key, float value) {
		Prefs.set(prefsKey(key), value);
	}

	public void setPrefs(String key, double value) {
		Prefs.set(prefsKey(key), value);
	}

	public void setPrefs(String key, boolean value) {
		Prefs.set(prefsKey(key), value);
	}

	public void setPrefs(String key, String value) {
		Prefs.set(prefsKey(key), value);
	}

	public void savePrefs() {
		Prefs.savePreferences();
	}
}
