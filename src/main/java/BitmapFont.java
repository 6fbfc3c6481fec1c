import java.io.DataInputStream;
import java.io.IOException;

/**
 * Font figures read from /res/font.ssf: the line height, then the advance of each character
 * from the first code on. The canvas places arrows, boxes and lines with them.
 */
public final class BitmapFont {
	public final int height;
	private final int firstChar;
	private final byte[] widths;

	public BitmapFont(DataInputStream dis) throws IOException {
		this.height = dis.readUnsignedByte();
		this.firstChar = dis.readUnsignedByte();
		this.widths = new byte[dis.readUnsignedByte()];
		dis.readFully(this.widths);
		dis.close();
	}

	/** Characters outside the file count as nothing. */
	public int stringWidth(char[] chars) {
		int w = 0;
		for (int i = 0; i < chars.length; i++) {
			int index = chars[i] - this.firstChar;
			if (index >= 0 && index < this.widths.length) {
				w += this.widths[index];
			}
		}
		return w;
	}
}
