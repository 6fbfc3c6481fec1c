import javax.microedition.lcdui.Canvas;

/**
 * The game canvas' superclass: an lcdui Canvas that takes the whole screen.
 */
public abstract class BaseCanvas extends Canvas {
	protected BaseCanvas() {
		this.setFullScreenMode(true);
	}
}
