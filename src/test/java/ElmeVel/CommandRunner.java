package ElmeVel;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.gui.Plot;
import ij.plugin.PlugIn;
import ij.process.FloatProcessor;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the command tests: runs a command the way ImageJ does, run("") on a thread whose name
 * starts with "Run$_", with its dialogs answered by macro options. Needs a display (Xvfb).
 */
abstract class CommandRunner {

	@Before
	public void startImageJ() {
		// One ImageJ instance serves every test; NO_SHOW keeps its window hidden.
		if (IJ.getInstance() == null) new ImageJ(ImageJ.NO_SHOW);
		IJ.log("\\Clear");
	}

	/**
	 * Fails with whatever the command threw.
	 */
	static void run(PlugIn command, String options) throws InterruptedException {
		// An array, so that the lambda can store the exception.
		Throwable[] thrown = new Throwable[1];
		Thread thread = new Thread(() -> command.run(""), "Run$_" + command.getClass().getSimpleName());
		// Without this handler a throw would only be printed, and join would return as if the
		// command had passed.
		thread.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		// The options are keyed to this thread, so only the command's dialogs read them.
		Macro.setOptions(thread, options);
		thread.start();
		thread.join();
		if (thrown[0] != null) throw new AssertionError(thrown[0]);
	}

	static ImagePlus show(String title, float[] pixels, int width, int height) {
		ImagePlus imp = new ImagePlus(title, new FloatProcessor(width, height, pixels));
		imp.show();
		return imp;
	}

	static Plot plot(String title) {
		ImagePlus imp = WindowManager.getImage(title);
		// Null when no window has the title; an image without the property also gives null.
		return imp == null ? null : (Plot) imp.getProperty(Plot.PROPERTY_KEY);
	}

	@After
	public void closeAll() {
		int[] ids = WindowManager.getIDList();
		if (ids != null) for (int id: ids) {
			ImagePlus imp = WindowManager.getImage(id);
			// Cleared so that close does not ask to save.
			imp.changes = false;
			imp.close();
		}
		IJ.log("\\Clear");
	}
}
