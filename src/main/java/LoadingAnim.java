import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The figure that runs along the loading bar: frames of one picture, listed in a data file as a
 * count, then x, y, width and height of each frame.
 */
public final class LoadingAnim {
	private Image image;
	private int[][] frames = new int[0][];
	private int frame;

	/** A file that cannot be read leaves the animation empty. */
	public LoadingAnim(String datPath, String pngPath) {
		try {
			this.image = Image.createImage(pngPath);
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(datPath));
			this.frames = new int[dis.readUnsignedByte()][4];
			for (int i = 0; i < this.frames.length; i++) {
				for (int j = 0; j < 4; j++) {
					this.frames[i][j] = dis.readUnsignedByte();
				}
			}
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Draws the current frame standing on x, y (its bottom left corner), then moves to the next. */
	public void paint(Graphics g, int x, int y) {
		if (this.frames.length == 0) {
			return;
		}
		int[] f = this.frames[this.frame];
		g.drawRegion(this.image, f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, x, y, Graphics.BOTTOM | Graphics.LEFT);
		this.frame = (this.frame + 1) % this.frames.length;
	}
}
