/*
 * Shows a MainCanvas and runs its thread; exitApp stops that thread before clearing the screen and
 * destroying the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet {

	public Display display = null;

	private MainCanvas canvas;

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void exitApp() {
		canvas.stopThread();
		Display.getDisplay(this).setCurrent(null);
		destroyApp(true);
	}

	public void pauseApp() {
	}

	public void startApp() {
		// The display is null only before the first start, so a resume after pauseApp reuses the
		// existing canvas and thread.
		if (display == null) {
			display = Display.getDisplay(this);
			canvas = new MainCanvas(this);
			display.setCurrent(canvas);
			canvas.startThread();
		}
	}
}
