import javax.microedition.lcdui.Font;

/**
 * Figures and settings shared by the canvas and its helpers.
 */
public final class GameConfig {
	/** The font every text is drawn with: system face, bold, small. */
	public static final Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final int fontHeight = systemFont.getHeight();
	/** Rows a list shows, set by GameCanvas.computeLayout(). */
	public static byte listRows;
	/** The Map setting: the stage overlay is drawn while it is on. */
	public static boolean showMap = true;
}
