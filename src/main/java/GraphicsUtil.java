import javax.microedition.lcdui.Graphics;

/**
 * Hands out the drawing calls that plain lcdui Graphics lacks.
 */
public final class GraphicsUtil {
	public static RenderTarget wrap(Graphics g) {
		return new RenderTarget(g);
	}
}
