import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text wrapped to a width at spaces ('\n' breaks a line), cut into pages of pageLines lines,
 * and drawn one page at a time with a fill colour and an outline or shadow colour.
 */
public final class TextLayout {
	public final String[] lines;
	public int page;
	public final int pageCount;

	private final int width;
	private final int lineSpacing;
	private final int pageLines;
	private final Font font;
	private final boolean border;

	private byte align;
	private int color = 0xffffff;
	private int outline = -1;
	private int spacing;

	public TextLayout(String text, int width, int lineSpacing, int pageLines, Font font, boolean border) {
		this.width = width;
		this.lineSpacing = lineSpacing;
		this.pageLines = Math.max(1, pageLines);
		this.font = font;
		this.border = border;

		Vector out = new Vector();
		int start = 0;
		while (true) {
			int end = text.indexOf('\n', start);
			wrap(end < 0 ? text.substring(start) : text.substring(start, end), out);
			if (end < 0) {
				break;
			}
			start = end + 1;
		}
		this.lines = new String[out.size()];
		out.copyInto(this.lines);
		this.pageCount = (this.lines.length + this.pageLines - 1) / this.pageLines;
	}

	/** A word wider than the width stands on a line of its own. */
	private void wrap(String paragraph, Vector out) {
		String line = null;
		int i = 0;
		while (i < paragraph.length()) {
			int end = paragraph.indexOf(' ', i);
			if (end < 0) {
				end = paragraph.length();
			}
			String word = paragraph.substring(i, end);
			String joined = line == null ? word : line + " " + word;
			if (line != null && this.font.stringWidth(joined) > this.width) {
				out.addElement(line);
				line = word;
			} else {
				line = joined;
			}
			i = end + 1;
		}
		out.addElement(line == null ? "" : line);
	}

	/**
	 * align: 0 left, 1 right, 3 centred in the width. A colour below 0 is not drawn. The outline
	 * goes all round with border, otherwise it is a shadow one pixel down and right. spacing adds
	 * pixels between lines.
	 */
	public void setStyle(byte align, int color, int outline, int spacing) {
		this.align = align;
		this.color = color;
		this.outline = outline;
		this.spacing = spacing;
	}

	/** Draws the current page with its top left corner at x, y. */
	public void paint(Graphics g, int x, int y) {
		g.setFont(this.font);
		int first = this.page * this.pageLines;
		int last = Math.min(first + this.pageLines, this.lines.length);
		for (int i = first; i < last; i++) {
			String line = this.lines[i];
			int lx = x;
			if (this.align == 1) {
				lx = x + this.width - this.font.stringWidth(line);
			} else if (this.align == 3) {
				lx = x + (this.width - this.font.stringWidth(line)) / 2;
			}
			int ly = y + (i - first) * (this.lineSpacing + this.spacing);
			if (this.outline >= 0) {
				g.setColor(this.outline);
				if (this.border) {
					for (int dx = -1; dx <= 1; dx++) {
						for (int dy = -1; dy <= 1; dy++) {
							g.drawString(line, lx + dx, ly + dy, Graphics.TOP | Graphics.LEFT);
						}
					}
				} else {
					g.drawString(line, lx + 1, ly + 1, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (this.color >= 0) {
				g.setColor(this.color);
				g.drawString(line, lx, ly, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Up and down turn pages. In mode 0 select also turns to the next page and, past the last
	 * one, returns true; mode 1 only turns pages.
	 */
	public boolean handleKey(int keyCode, int action, byte mode) {
		if (action == Canvas.UP) {
			if (this.page > 0) {
				this.page--;
			}
		} else if (action == Canvas.DOWN) {
			if (this.page < this.pageCount - 1) {
				this.page++;
			}
		} else if (mode == 0 && (action == Canvas.FIRE || keyCode == 22)) {
			if (this.page < this.pageCount - 1) {
				this.page++;
			} else {
				return true;
			}
		}
		return false;
	}
}
