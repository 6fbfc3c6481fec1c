import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the one GameCanvas, shows it and runs its loop on a thread of its own.
 */
public final class Main extends MIDlet {
	/** Set before the canvas is made, since its constructor reads the application properties. */
	public static Main main;

	private GameCanvas canvas;

	public Main() {
		main = this;
	}

	protected void startApp() {
		if (this.canvas == null) {
			try {
				this.canvas = new GameCanvas();
			} catch (Exception e) {
				reportError(e);
				return;
			}
			new Thread(this.canvas).start();
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected void pauseApp() {
	}

	/** Leaves the application. */
	public void destroyApp(boolean unconditional) {
		this.notifyDestroyed();
	}

	/** The plainest report of a failure that the canvas could not handle. */
	public static void reportError(Exception e) {
		System.out.println("Error: " + e);
	}
}
