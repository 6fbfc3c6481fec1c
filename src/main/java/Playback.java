import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Scripted talks between the letterbox bars: a frame a speaker and a line, which appears over 28
 * paints and then waits for select. After the last frame the hero gets control back; a frame
 * with portrait -1 instead closes the round with the hint fade.
 */
public final class Playback {
	/** 0 before a frame shows, counting to 28 while its line appears, 28 once it is shown. */
	public int step;

	private final GameCanvas canvas;
	private Vector[] scripts = new Vector[0];
	private Vector frames;
	private int frame;

	public Playback(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/** One frame of a talk. */
	static final class Frame {
		final int portrait;
		final String line;

		Frame(int portrait, String line) {
			this.portrait = portrait;
			this.line = line;
		}
	}

	/** A talk as the data holds it: a frame count, then each frame's portrait and line. */
	static Vector readFrames(DataInputStream dis) throws IOException {
		Vector frames = new Vector();
		for (int n = dis.readUnsignedByte(); n > 0; n--) {
			frames.addElement(new Frame(dis.readByte(), dis.readUTF()));
		}
		return frames;
	}

	/** The round's scripts: a count, then each script's frames. */
	public void load(DataInputStream dis) throws IOException {
		this.scripts = new Vector[dis.readUnsignedByte()];
		for (int i = 0; i < this.scripts.length; i++) {
			this.scripts[i] = readFrames(dis);
		}
	}

	/** Script n of the round; 0 is the intro. A round without it goes straight on. */
	public void play(int n) {
		if (n < this.scripts.length) {
			this.playFrames(this.scripts[n]);
		} else {
			this.canvas.onStageReady();
		}
	}

	public void playFrames(Vector frames) {
		this.frames = frames;
		this.frame = 0;
		this.showFrame();
	}

	private void showFrame() {
		this.step = 0;
		if (this.frame >= this.frames.size()) {
			this.canvas.onStageReady();
		} else if (((Frame) this.frames.elementAt(this.frame)).portrait < 0) {
			this.canvas.showHint = true;
			GameCanvas.mode = 13;
			GameCanvas.setFade(true, 0);
		}
	}

	public void paint(Graphics g) {
		if (this.frames == null || this.frame >= this.frames.size()) {
			return;
		}
		Frame f = (Frame) this.frames.elementAt(this.frame);
		this.canvas.drawSpeaker(g, 4, 246, f.portrait);
		if (this.step < 28) {
			this.step++;
		}
		TextLayout text = new TextLayout(f.line.substring(0, f.line.length() * this.step / 28), 228,
				GameConfig.fontHeight, 3, GameConfig.systemFont, true);
		text.setStyle((byte) 0, 0xffffff, -1, 0);
		text.paint(g, 6, 250);
	}

	/** Select moves on once the line is shown. */
	public void keyPressed(int keyCode, int action) {
		if (this.step == 28 && (action == Canvas.FIRE || keyCode == 22)) {
			this.frame++;
			this.showFrame();
		}
	}
}
