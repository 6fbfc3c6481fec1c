import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A Graphics with translucent fills and turned images.
 */
public final class RenderTarget {
	private final Graphics g;

	RenderTarget(Graphics g) {
		this.g = g;
	}

	/** Fills the box around the points with one ARGB colour, alpha included. */
	public void fillPolygon(int[] xs, int[] ys, int argb) {
		int left = xs[0], right = xs[0], top = ys[0], bottom = ys[0];
		for (int i = 1; i < xs.length; i++) {
			left = Math.min(left, xs[i]);
			right = Math.max(right, xs[i]);
			top = Math.min(top, ys[i]);
			bottom = Math.max(bottom, ys[i]);
		}
		int w = right - left, h = bottom - top;
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] rgb = new int[w * h];
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = argb;
		}
		g.drawRGB(rgb, 0, w, left, top, w, h, true);
	}

	/** manipulation: 0 as is, 8192 mirrored left-right, 16384 mirrored top-bottom, 180 turned half round. */
	public void drawImage(Image img, int x, int y, int manipulation) {
		int transform;
		switch (manipulation) {
		case 8192:
			transform = Sprite.TRANS_MIRROR;
			break;
		case 16384:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 180:
			transform = Sprite.TRANS_ROT180;
			break;
		default:
			transform = Sprite.TRANS_NONE;
			break;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
