/*
 * Runs every screen of a MIDP game on one canvas. The static state byte picks what paint() draws
 * and how keyPressed() reacts, and mode picks the sub-screen while a round is live (state 2). The
 * run() loop repaints each frame; while state is 1 it calls updateLoading, which loads what
 * loadType asks for, after which onLoadComplete moves on to the next state. A separate thread
 * started by startLoading keeps repainting the loading bar until threadRunning is cleared.
 * Progress, control settings and the player name are kept in record stores through SaveStore. Most
 * draw methods also step their own animation counters, so each paint is one animation frame.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends BaseCanvas implements Runnable {
	/**
	 * Screen selector read by paint() and keyPressed(): -1 sound prompt, 0 logo, 1 loading, 2 a
	 * round in play, 3 main menu, 4 round title, 5 failed, 6 round cleared, 7 confirm dialog, 8
	 * info pages, 9 round select, 12 credits, 13 title, 14 fade before the next round, 15 popup
	 * over the stage, 99 and 100 story popups, 101 picture show, 102 limited-steps notice.
	 */
	public static byte state;
	/**
	 * Values used here: 0 and 6 load settings, images and music at start-up, 2 loads a round, 3
	 * prepares the ending and 5 returns to the main menu.
	 */
	private static byte loadType; // what the loading screen prepares
	/**
	 * Used values: 2 normal play, 4 scripted playback, 13 hint fade that advances when done, 14
	 * pieces sliding apart before playback starts.
	 */
	public static byte mode; // sub-mode while state is 2
	/**
	 * When true in state 2, drawGame shows the pause menu and keys go to handleMenuKey instead of
	 * the hero.
	 */
	public static boolean paused;

	public Image background;
	/**
	 * Re-wrapped from the Graphics at the start of each paint(), so drawFadeRect can only draw
	 * while a paint is in progress.
	 */
	public static RenderTarget renderer;

	/**
	 * When true, mode 4 paints no stage background under the playback; loadStageLayout clears it
	 * for each round.
	 */
	public boolean mapDirty;
	public Stage stage;

	public Hero hero;

	/**
	 * showMessage sets these three fields and drawMessage counts them down, so a message lasts a
	 * fixed number of frames rather than a fixed time.
	 */
	private boolean showMsg;
	private String msgText;
	private byte msgTimer;

	public MusicPlayer music;

	private Image[] logoFrames;
	private int[] logoDelays;
	/**
	 * logoIndex picks the frame in logoFrames; logoTick counts paints on that frame up to its
	 * delay in logoDelays.
	 */
	private byte logoIndex, logoTick;

	public Playback playback;

	private boolean moreGamesEnabled;

	public String[] menuItems;
	/**
	 * Set by drawLoading on its first frame; run() does not call updateLoading until then, so the
	 * loading images exist before loading work starts.
	 */
	private boolean loaded;
	/**
	 * True once the loading bar has reached its end; updateLoading calls onLoadComplete only after
	 * this is seen.
	 */
	private boolean loadFinished;

	public Image[] loadingImages;

	public LoadingAnim loadingAnim;

	private boolean exitOnConfirm; // leave the application when the exit dialog is confirmed

	public byte subState;

	private boolean fromGame; // dialog was opened from the pause menu
	private Image coverImage;

	/**
	 * Counts run() iterations modulo 5.
	 */
	private byte frameCounter = 0;
	/**
	 * Moved by drawCover each frame and wrapped from -240 back to 240; loadCover resets them.
	 */
	private short scrollX, scrollY;
	/**
	 * arrowOffset bounces between 0 and 5 in drawMenu and the settings page, and arrowDir says
	 * whether it is currently rising.
	 */
	public int arrowOffset;
	public boolean arrowDir;
	private byte helpPage; // 1 help, 2 settings, 3 about, 4 more games, 5 high scores, 6 name entry

	private byte menuIndex;

	/**
	 * true is Mode1 (actions pass through) and is saved as "0"; false is Mode2 and is saved as
	 * "1". updateLoading reloads it at start-up.
	 */
	public static boolean altControls = true;
	private byte optionIndex; // 0 direction control, 1 map, 2 sound

	public TextLayout textView;

	public String[] creditsLines;
	public String textContent;

	private Image bombIcon;
	private Image keyIcon;

	private byte msgFade;
	private boolean blink;
	private byte blinkTick;

	public boolean needRedraw;

	/**
	 * The cheat sequence: cheatActive starts a 5000 ms window at cheatTime, and number keys 1, 3,
	 * 7 and 9 typed in play are appended to cheatBuffer.
	 */
	public StringBuffer cheatBuffer = new StringBuffer();
	public long cheatTime = 0L;
	public boolean cheatActive;

	private int selOffset; // cursor row inside the visible level list
	private int selTop; // first visible level
	/**
	 * Absolute index of the cursor row (selOffset + selTop), recomputed on each Down press in
	 * moveLevelCursor.
	 */
	private int selTotal;

	/** Extra pixels added to the font height between list rows. */
	public byte rowSpacing = 4;
	public Image arrowImage;
	public Image fingerImage;
	public Image barImage;

	/**
	 * Reset to 0 on every cursor move; drawChooseFinger grows it by 13 per frame, and the cursor
	 * counts as settled once it reaches 60.
	 */
	public int slideX; // spread of the selection cursor

	/**
	 * List and pause-menu keys are ignored until this is true, so a new move waits for the cursor
	 * animation to finish.
	 */
	public boolean cursorDone = true;

	/**
	 * Largest selOffset allowed, one less than GameConfig.listRows, set by computeLayout.
	 */
	private byte visibleRows = 0;

	/**
	 * X position of the loading animation, moved toward loadTarget minus half the knob width;
	 * startLoading resets it to 0 and sets the target to 220.
	 */
	public static int loadProgress;
	public static int loadTarget;
	public boolean loadDone;

	private int creditsY;
	private boolean creditsEnded;
	private boolean aboutEnd;

	public boolean showHint;

	/**
	 * Highest unlocked classic round index; readProgress replaces the initial 15 with the stored
	 * value (0 when none). On New Game a value above 0 triggers the delete-save prompt.
	 */
	private byte unlockedRound = 15;
	public boolean hintShown;
	public static byte rowGap;

	/**
	 * Lines per text page; computeLayout and the constructor both overwrite it, the constructor
	 * last, with 201 divided by the font height.
	 */
	private static byte lineHeight = (byte) (201 / GameConfig.fontHeight);
	private boolean running = true;
	private byte frameDelayValue = 50; // sleep per frame in ms
	/**
	 * Cleared by onFail and onRoundCleared and set again when the result pieces finish sliding in,
	 * so keys during that animation are dropped.
	 */
	private boolean canInput;
	public byte currentLevel;
	public static Image shadowImage;

	public static Image tipImage;
	private Image buttonImage;
	public static boolean fadeIn;

	public static boolean fadeActive;

	public static int fadeAlpha;

	private static Image numberImage;

	public static boolean threadRunning;

	public String popupText;

	public static Image cornerImage;

	public boolean scrolled = false;

	private Image arrowStripImage;

	/**
	 * Top-left x,y of the four slide pieces in the order top-left, top-right, bottom-left,
	 * bottom-right.
	 */
	private int[] cornerPos = new int[8];
	private int originX, originY;
	private int pieceW, pieceH;
	/**
	 * Pixels each piece moves per frame; curDist counts the total so far and maxDist is where the
	 * slide stops.
	 */
	private int pieceStep = 8;
	private int maxDist;
	private int curDist;

	public static String moreGameUrl = null;

	public Image[] moreGameImages;
	public Image moreGameArrow;
	public int slideOffset = 0;
	public int slideState = 0; // 0 showing, 1 sliding to the next game
	public int slideDir = 0;
	public int curGame = 0;
	public int nextGame = 0;
	public int bobOffset = 0;
	public boolean bobUp;
	public TextLayout popupView;
	/**
	 * -1 means no step count is shown; rounds 0, 6, 11 and 16 (tested against currentLevel) use -1
	 * and all others start at 0.
	 */
	public short stepsUsed = -1;

	public byte scrollTop;
	public byte selRow;
	public byte listMode; // 0 level list, 1 records of one level
	/**
	 * Three record slots per score level; drawHighScores shows slot i as "i+1.name" with its step
	 * count.
	 */
	public short[][] stepsRecord = new short[Texts.scoreLevelNames.length][3];
	public String[][] recordNames = new String[Texts.scoreLevelNames.length][3];
	/**
	 * Thirteen step budgets, one per regular map used in death mode; loadStageLayout picks one
	 * through stepIndex and adds 6 to set stepCount.
	 */
	public final short[] levelStepCounts = { 117, 59, 121, 95, 83, 105, 43, 62, 36, 79, 153, 31, 140 };
	public boolean newRecord;
	/**
	 * Starts as three copies of the first charset character, "AAA"; the buffer length fixes the
	 * name length at 3.
	 */
	public StringBuffer nameBuffer = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".substring(0, 1) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".substring(0, 1) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".substring(0, 1));
	public String playerName;
	/**
	 * nameCursor is the edited position (0 to 2) and charIndex is the position of that character
	 * in the charset string used by handleNameKey.
	 */
	public int nameCursor;
	public int charIndex;
	/** The character under the name-entry cursor while charIndex is re-synced. */
	public int cursorChar;
	public static BitmapFont font;
	public short stepCount = 0;
	public byte gameType = 0; // 0 classic mode, 1 death mode
	/**
	 * Highest unlocked death-mode round, saved and loaded with unlockedRound; deathLevel is the
	 * round being played.
	 */
	public byte deathModePlan = 0;
	public byte deathLevel = 0;

	/**
	 * Pictures for death rounds 11 and 16; showActive makes onLoadComplete go to state 101,
	 * showStart is when the show began and showFrame which picture is shown.
	 */
	public Image[] showImages;
	public boolean showActive;
	public long showStart;
	public byte showFrame;

	public GameCanvas() throws Exception {

		logoIndex = 0;
		logoTick = 0;
		canInput = true;
		this.playback = new Playback(this);
		// Must run before the font loads; the font load below then overrides lineHeight from the
		// real font height.
		this.computeLayout();
		try {
			// One logo frame held for 110 paint ticks unless a key skips it.
			this.logoFrames = new Image[] { Image.createImage("/res/logo2.png") };

			this.logoDelays = new int[] { 110 };
			state = 0;

			// readUrlProperty reads an application property through Main.main, so it is skipped
			// when no MIDlet instance exists.
			if (Main.main != null) {
				this.readUrlProperty();
			}

			// The bitmap font is static, so it is read from its resource only once even if several
			// canvases are built.
			if (font == null) {
				font = new BitmapFont(new DataInputStream(this.getClass()
						.getResourceAsStream("/res/font.ssf")));
			}

			// Number of lines that fit in the 201-pixel text area; showPopup uses the same
			// division for its page size.
			lineHeight = (byte) (201 / font.height);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Derives text and list sizes from the font height. For example, with a font height of 16 and
	 * rowSpacing 4: lineHeight = 299 / 16 - 4 = 14, listRows = 299 / 20 - 4 = 10 and visibleRows =
	 * 9. listRows is capped at 17.
	 */
	private void computeLayout() {
		lineHeight = (byte) (299 / GameConfig.fontHeight - 4);
		rowGap = 22;
		GameConfig.listRows = (byte) (299 / (GameConfig.fontHeight + rowSpacing) - 4);
		if (GameConfig.listRows > 17) {
			GameConfig.listRows = 17;
		}
		visibleRows = ((byte) (GameConfig.listRows - 1));
	}

	public final void paint(Graphics g) {

		// Wrapped again on every paint because the Graphics object can change between calls;
		// drawFadeRect draws through this wrapper.
		renderer = GraphicsUtil.wrap(g);

		g.setFont(GameConfig.systemFont);

		try {
			switch (state) {
			case -1:
				drawBackground(g, 0, 0, "", true, (byte) 0);
				drawText(g, Texts.soundPrompt, 12, 149 - GameConfig.fontHeight, (byte) 2,
						new int[] { 10679285, 6710886 }, 216, 10, true);
				drawSoftKeys(g, "", "");
				break;
			case 0:
				// Once the last logo frame is done, the frames are released and start-up loading
				// (type 6) begins; the return skips the blink update for this frame.
				if (this.logoIndex >= this.logoFrames.length) {
					this.logoFrames = null;
					startLoading((byte) 6);
					return;
				}
				g.setColor(0x00ffffff);
				g.fillRect(0, 0, 240, 299);

				int paintX = (240 - this.logoFrames[this.logoIndex].getWidth()) / 2;
				int paintY = (299 - this.logoFrames[this.logoIndex].getHeight()) / 2;
				g.drawImage(this.logoFrames[this.logoIndex], paintX, paintY,
						Graphics.TOP | Graphics.LEFT);

				// Each frame stays up for logoDelays[logoIndex] paints before logoIndex moves on;
				// a key press in state 0 jumps ahead directly.
				if (this.logoTick >= this.logoDelays[this.logoIndex]) {
					this.logoIndex++;
					this.logoTick = 0;
				} else {
					this.logoTick++;
				}
				break;

			case 1:
				drawLoading(g);
				break;
			case 2:
				this.drawGame(g);
				break;
			case 3:
				drawMenu(g);
				break;
			case 4: {
				drawBackground(g, 0, 0, "", true, (byte) 0);
				this.drawLevelName(g);
				// The layout is built only to count lines, so the hint can be placed half a line
				// above the bottom edge.
				TextLayout layout = new TextLayout(Texts.levelStartHint, 216, GameConfig.fontHeight, 10,
						GameConfig.systemFont, true);
				// The hint is hidden while blink is true, so it flashes every 16 frames.
				if (!blink) {
					int rectY = 299 - GameConfig.fontHeight * layout.lines.length - GameConfig.fontHeight / 2;
					drawText(g, Texts.levelStartHint, 12, rectY, (byte) 2, new int[] { 10679285, 6710886 }, 216, 10, true);
				}
				break;
			}
			case 5: {
				// Until drawPiecesIn reports the pieces have met, only the sliding pieces are
				// drawn and input stays off.
				if (drawPiecesIn(g)) {
					canInput = true;
					drawBackground(g, 0, 0, "", true, (byte) 0);

					// Two text lines plus 10 pixels, centred vertically; the retry line starts
					// below however many lines the fail message took.
					int totalH = GameConfig.fontHeight * 2 + 10;
					int boxY = (299 - totalH) / 2;

					int titleLines = drawText(g, Texts.failMessage, 12, boxY, (byte) 1,
							new int[] { 10679285, 0 }, 216, 10, true);
					int line2Y = boxY + GameConfig.fontHeight * titleLines;
					drawText(g, Texts.retryHint, 12, line2Y, (byte) 1, new int[] { 10679285, 0 }, 216, 10, true);
					drawSoftKeys(g, "", "");
					return;
				}
				break;
			}
			case 6: {
				if (drawPiecesIn(g)) {
					canInput = true;
					drawBackground(g, 0, 0, "", true, (byte) 0);

					g.setClip(0, 0, 240, 299);
					int ey = 0;
					// ey totals the height of the result block so it can be centred: win text
					// lines, then for a step count its label lines plus one line for the number
					// plus 32, otherwise just 32, plus the new-record line when set.
					TextLayout ly = new TextLayout(Texts.winMessage, 128, GameConfig.fontHeight, 10, GameConfig.systemFont, true);
					ey += ly.lines.length * GameConfig.fontHeight;

					System.gc();
					Thread.yield();

					if (this.stepsUsed != -1) {
						ey += ((new TextLayout("The steps you used :", 128, GameConfig.fontHeight, 10, GameConfig.systemFont, true)).lines.length + 1) * GameConfig.fontHeight + 32;
					} else {
						ey += 32;
					}

					System.gc();
					Thread.yield();

					if (this.newRecord) {
						ey += (new TextLayout("Congratulations! New record !", 128, GameConfig.fontHeight, 10, GameConfig.systemFont, true)).lines.length * GameConfig.fontHeight;
					}

					System.gc();
					Thread.yield();

					// The block is centred, then moved down by half the hero portrait height so
					// the portrait drawn above the panel stays balanced.
					int boxY2 = (299 - ey) / 2;
					if (this.stage != null && this.stage.portraits != null && hero != null
							&& this.stage.portraits[hero.portraitIndex] != null) {
						boxY2 += this.stage.portraits[hero.portraitIndex].getHeight() / 2;
					}
					if (this.stage != null && this.stage.portraits != null && hero != null
							&& this.stage.portraits[hero.portraitIndex] != null) {
						g.drawImage(this.stage.portraits[hero.portraitIndex], 40,
								boxY2 - this.stage.portraits[hero.portraitIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
					}

					drawPanel(g, 40, boxY2, 160, ey);

					int hintLines = drawText(g, Texts.winMessage, 56, boxY2 + 16, (byte) 0,
							new int[] { 10679285, 10679285 }, 128, 10, true);
					int stepLines = 0;

					// Steps and new-record lines appear only in classic mode (gameType 0), even
					// though ey counted them in either mode.
					if (stepsUsed != -1 && this.gameType == 0) {
						stepLines = drawText(g, "The steps you used :", 56, boxY2 + 16 + hintLines * GameConfig.fontHeight,
								(byte) 0, new int[] { 10679285, 10679285 }, 128, 10, true);
						drawText(g, "" + this.stepsUsed, 56, boxY2 + 16 + (hintLines + stepLines) * GameConfig.fontHeight,
								(byte) 0, new int[] { 15725074, 15725074 }, 128, 10, true);
					}

					if (this.newRecord && this.gameType == 0) {
						drawText(g, "Congratulations! New record !", 56,
								boxY2 + 16 + (hintLines + stepLines + 1) * GameConfig.fontHeight, (byte) 0,
								new int[] { 15725074, 15725074 }, 128, 10, true);
					}

					drawSoftKeys(g, "", null);

					System.gc();
					Thread.yield();
					return;
				}
				break;
			}
			case 7:
				// subState 0 is the exit or return confirmation and 1 the delete-save prompt;
				// keyPressed reads the same field.
				switch (subState) {
				case 0:
					drawBackground(g, 0, 0, "", true, (byte) 0);
					drawText(g, Texts.exitConfirm, 12, 149 - GameConfig.fontHeight, (byte) 2,
							new int[] { 10679285, 6710886 }, 216, 10, true);
					break;
				case 1:
					drawBackground(g, 0, 0, "", true, (byte) 0);
					drawText(g, "The saved game will be deleted . Continue ?",
							12, 149 - GameConfig.fontHeight * 2, (byte) 2,
							new int[] { 10679285, 6710886 }, 216, 10, true);
					break;
				default:
					break;
				}

				drawSoftKeys(g, "", "");
				break;
			case 8:
				drawInfo(g);
				break;
			case 9:
				drawChooseLevel(g);
				drawSoftKeys(g, "", "");
				break;
			case 12: {
				drawBackground(g, 0, 0, "", false, (byte) 0);

				if (creditsEnded) {
					g.setClip(0, 0, 240, 299);
					// Shown once the scroll has ended; aboutEnd lets Fire in state 12 leave the
					// credits.
					String cStr = "More fun games\nwww.examplestudio.example";
					int ccy = (299 - (2 * (GameConfig.fontHeight + 2))) / 2;

					TextLayout endLayout = new TextLayout(cStr, 192, GameConfig.fontHeight, 100, GameConfig.systemFont, true);
					endLayout.setStyle((byte) 3, 10679285, -1, 0);
					endLayout.paint(g, 24, ccy);

					drawSoftKeys(g, "", null);

					aboutEnd = true;
					return;
				}
				g.setClip(0, 0, 240, 299);

				String str = "Solid Weapon 2\n\nDeveloped and published by Example Studio - 100% game juice\nDeveloping and distributing high-quality games .\nWebsite\nwww.examplestudio.example\n\nCredits\n\nProducer\nAlan\nBren\n\nDesign\nBren\nCarl\nAlan\nDana\n\nGRAPHIC DESIGN\nDana\nEvan\nFinn\nGus\nHugo\n\nORIGINAL MUSIC\nIvan\n\nPROGRAMMER\nAlan\nJon\nK.L\n\nMarketing\nLiam\n\nQUALITY ASSURANCE\nMax\nNed\nIvan\nOtto";
				// creditsY starts at 140 (set by updateLoading), so cy starts at 439 - 140 = 299,
				// the bottom edge, and falls by 3 pixels per frame.
				int cy = 439 - creditsY;
				boolean ended = false;
				TextLayout creditsLayout = new TextLayout(str, 192, GameConfig.fontHeight, 100, GameConfig.systemFont, true);
				creditsLayout.setStyle((byte) 3, 10679285, -1, 0);
				creditsLayout.paint(g, 24, cy);
				int h = font.height;
				// The scroll ends once the text has moved its own height plus 140 pixels above the
				// top; then a fade-in starts and the end card takes over on later frames.
				if (cy < -(creditsLayout.lines.length * h + 140)) {
					ended = true;
				}

				if (!ended) {
					creditsY += 3;
					break;
				}
				creditsEnded = true;
				setFade(true, 0);
				break;
			}
			case 13: {
				drawCover(g);

				// Layout built only to count lines so the blinking prompt sits half a line above
				// the bottom edge.
				TextLayout layout = new TextLayout(Texts.startPrompt, 192, GameConfig.fontHeight, 10, GameConfig.systemFont, true);
				int h2 = font.height;
				if (!blink) {
					drawText(g, Texts.startPrompt, 24,
							299 - layout.lines.length * h2 - h2 / 2, (byte) 2,
							new int[] { 10679285, 0 }, 192, 10, true);
				}
				break;
			}
			case 14:
				// Draws one fade step per frame; when the fade reports done, finishStage moves on
				// to the next round.
				if (drawFadeRect(g, 0, 0, 240, 299)) {
					this.finishStage();
				}
				break;
			case 15: {
				stage.paintBackground(g);
				// Popup text on a black band at the bottom, sized to the wrapped line count plus 5
				// pixels.
				TextLayout popupLayout = new TextLayout(popupText, 230, GameConfig.fontHeight, 10, GameConfig.systemFont, true);
				popupLayout.setStyle((byte) 0, 16776960, 0, 0);
				int boxHeight = GameConfig.fontHeight * popupLayout.lines.length + 5;
				int boxY = 299 - boxHeight + 5;
				g.setColor(0);
				g.fillRect(0, 299 - boxHeight, 240, boxHeight);
				popupLayout.paint(g, 5, boxY);

				drawSoftKeys(g, "", null);

				break;
			}
			case 99:

				drawBackground(g, 0, 0, "", true, (byte) 0);

				// popupView is built by showPopup before state 99 is set; keyPressed pages it and
				// starts the round when it reports the end.
				popupView.paint(g, 24, 49);

				drawSoftKeys(g, "", null);

				break;

			case 100:

				drawBackground(g, 0, 0, "", false, (byte) 0);

				if (popupView != null) {
					popupView.paint(g, 24, 49);
				}

				drawSoftKeys(g, "", null);

				break;

			case 101:

				this.drawShow(g);

				break;

			case 102: {
				drawBackground(g, 0, 0, "", true, (byte) 0);
				TextLayout layout2 = new TextLayout(
						"You have limited steps to pass the stage.", 216, GameConfig.fontHeight, 10, GameConfig.systemFont, true);
				layout2.setStyle((byte) 3, 16776960, 0, 0);
				layout2.paint(g, 12, 149);
				drawSoftKeys(g, "", null);
				break;
			}
			default:
				break;
			}
			// Many draw helpers narrow the clip, so it is reset to the full screen after each
			// screen.
			g.setClip(0, 0, 240, 299);
		} catch (Exception e) {
			Main.reportError(e);
			e.printStackTrace();
		}

		// blink flips every 16 paints. Screens that return from inside the switch (end of logo,
		// fail, win, credits end card) skip this step on those frames.
		if (this.blinkTick >= 16) {
			this.blinkTick = 0;
			this.blink = !this.blink;

		}
		this.blinkTick++;
	}

	/**
	 * style: 0 plain, 1 with a black drop shadow, 2 shadow-coloured outline using colors[1]. Any
	 * other value draws nothing and returns 1.
	 */
	private int drawText(Graphics g, String txt, int x, int y, byte style,
			int[] colors, int width, int pageLines, boolean border) {
		int lines = 1;

		switch (style) {
		case 0:
			// Styles 0 and 1 use only colors[0]; style 2 also uses colors[1] as the outline
			// colour.
			lines = drawText(g, txt, x, y, colors[0], false, width,
					pageLines, GameConfig.systemFont, (byte) 3, border);
			break;
		case 1:
			lines = drawText(g, txt, x, y, colors[0], true, width,
					pageLines, GameConfig.systemFont, (byte) 3, border);
			break;
		case 2:
			lines = drawTextShadow(g, txt, x, y, colors[0], colors[1],
					true, width, pageLines, GameConfig.systemFont, 3, border);
			break;
		default:
			break;
		}
		return lines;
	}

	/**
	 * Draws one loading frame and moves the animation. progEndX is loadTarget minus half the knob
	 * width; the animation moves 3 pixels per paint and is clamped to that end. For example, with
	 * a 20-pixel knob the end is 220 - 10 = 210, reached after 70 paints from 0. updateLoading can
	 * also jump loadProgress straight to the end.
	 */
	private void drawLoading(Graphics g) {
		int progEndX;

		if (this.loadingImages != null) {
			// On the very first frame the images are not yet loaded, so the fallback end of
			// loadTarget - 4 is used once.
			progEndX = loadTarget - this.loadingImages[1].getWidth() / 2;
		} else {
			progEndX = loadTarget - 4;
		}
		g.setColor(0);
		g.fillRect(0, 0, 240, 299);

		// The images are loaded again for each loading screen because freeLoadingImages drops them
		// when loading completes.
		if (this.loadingImages == null) {
			this.loadingImages = new Image[2];
			for (int i = 0; i < this.loadingImages.length; i++) {
				try {
					this.loadingImages[i] = Image.createImage("/res/loading" + i + ".png");
				} catch (IOException ioException) {
				}
			}
			this.loadingAnim = new LoadingAnim("/res/loading.dat", "/res/loading.png");
		}

		// Image 0 is tiled along a row near the bottom, image 1 (the knob) sits 36 pixels above
		// that row at the right, and the animation runs 6 pixels below the row top.
		int bottomRowY = 266 - this.loadingImages[0].getHeight();
		int progX = 234 - this.loadingImages[1].getWidth();
		int knobY = bottomRowY - 36;
		int tileW = this.loadingImages[0].getWidth();
		int currentProgress = loadProgress;
		int topRowY = bottomRowY + 6;
		for (int j = 0; j < 240 / tileW + 1; j++) {
			g.drawImage(this.loadingImages[0], j * tileW, bottomRowY,
					Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(this.loadingImages[1], progX, knobY,
				Graphics.TOP | Graphics.LEFT);
		if (loadProgress < progEndX) {
			this.loadingAnim.paint(g, currentProgress, topRowY);
		}

		if (loadType == 6) {
			int textY = 149 - GameConfig.fontHeight * 2;
			int lines = this.drawText(g, Texts.copyright, 12, textY, (byte) 2,
					new int[] { 10679285, 0 }, 216, 10, false);
			int nextY = textY + GameConfig.fontHeight * lines;
			this.drawText(g, "2006-2008", 0, nextY + GameConfig.fontHeight * lines,
					(byte) 2, new int[] { 10679285, 0 }, 240, 10, false);
		} else if (loadType == 2) {
			this.drawLevelName(g);
		}
		if (loadProgress < progEndX) {
			if (loadProgress + 3 <= progEndX) {
				loadProgress += 3;
			} else {
				loadProgress = progEndX;
			}
		}
		loadFinished = (loadProgress >= progEndX);
		// Tells run() that a loading frame has been drawn and updateLoading may start.
		this.loaded = true;

	}

	/**
	 * Drops the loading images and animation and asks for garbage collection; drawLoading
	 * recreates them on the next loading screen.
	 */
	private void freeLoadingImages() {
		if (this.loadingImages != null) {
			for (int i = 0; i < this.loadingImages.length; i++) {
				this.loadingImages[i] = null;
			}
			this.loadingImages = null;

		}
		this.loadingAnim = null;
		System.gc();
		Thread.yield();

	}

	/**
	 * Opens the confirm dialog (state 7). fromGame makes Back return to the game instead of the
	 * menu. exit makes confirm exit the application instead of going to round select. dialog 1 is
	 * the delete-save prompt.
	 */
	private void openConfirm(boolean fromGame, boolean exit, byte dialog) {
		this.exitOnConfirm = exit;
		this.fromGame = fromGame;
		state = 7;
		subState = dialog;
	}

	/**
	 * Opens info page sMode in state 8 and resets the settings cursor. Only pages 1 (help) and 3
	 * (about) build a new textView; other pages keep whatever textView already exists.
	 */
	private void openText(boolean fromGame, byte sMode) {
		helpPage = sMode;
		state = 8;
		this.fromGame = fromGame;
		optionIndex = 0;

		this.creditsLines = null;
		textContent = null;

		if (this.helpPage == 1) {
			textContent = "Game Introduction\n\nDr.King is working on a secret weapon that threatens all humanity. Michael, knowing his evil plan, is determined to stop him. Will Michael succeed and save Ellen confronted with the looming dangers?\n\nInstructions:\n\nPlayer should try to avoid detection and complete all the missions .\n\nHow to play:\n\n1.Use navigation key or number keys 2 ,4 ,6 ,8 to move .\n\n2.Press Center key on pad or number 5 key to confirm.\n3.Press 0 key to plant and detonate the bomb.";
		} else if (this.helpPage == 3) {
			textContent = "Solid Weapon 2\n\nDeveloped and published by Example Studio - 100% game juice\nDeveloping and distributing high-quality games .\n\nWebsite\nwww.examplestudio.example\n\nCredits\n\nProducer\nAlan\nBren\n\nDesign\nBren\n\nCarl\nAlan\nDana\n\nGRAPHIC DESIGN\nDana\nEvan\nFinn\nGus\nHugo\n\nORIGINAL MUSIC\nIvan\n\nPROGRAMMER\nAlan\nJon\nK.L\n\nMarketing\nLiam\n\nQUALITY ASSURANCE\nMax\nNed\nIvan\nOtto\n\nVersion\n";
		}

		if (this.creditsLines != null || textContent != null) {
			if (this.helpPage == 1) {
				this.textView = new TextLayout(textContent,
						216, GameConfig.fontHeight, lineHeight, GameConfig.systemFont, true);
				this.textView.setStyle((byte) 3, 10679285, 997176, 0);
				return;
			}
			if (this.helpPage == 3) {

				if (creditsLines != null) {
					this.creditsLines[this.creditsLines.length - 2] = Main.main.getAppProperty("MIDlet-Version");
				} else {
					textContent += Main.main.getAppProperty("MIDlet-Version") + '\n' + "(c) 2007 Example Studio.";

				}

				this.textView = new TextLayout(textContent, 216, GameConfig.fontHeight, lineHeight, GameConfig.systemFont, true);
				this.textView.setStyle((byte) 3, 10679285, 997176, 0);
			}
		}
	}

	/**
	 * Marks that the cover has been shown; resumeMusic uses scrolled to decide whether to restart
	 * the title music.
	 */
	private void drawCover(Graphics g) {
		this.scrolled = true;
		this.scrollX--;
		this.scrollY--;

		if (this.scrollX <= -240) {
			this.scrollX = 240;
		}
		if (this.scrollY <= -240) {
			this.scrollY = 240;
		}
		g.drawImage(this.coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Shows one main-menu item at a time, centred three rows above the bottom, with a bouncing
	 * arrow on each side. With the more-games property set, the longer item list is used.
	 */
	private void drawMenu(Graphics g) {
		drawCover(g);
		if (!this.moreGamesEnabled) {
			this.menuItems = Texts.mainMenu;
		} else {
			this.menuItems = Texts.mainMenuWithMore;
		}
		int itemHeight = font.height;
		int itemWidth = font.stringWidth(this.menuItems[this.menuIndex].toCharArray());
		int arrowHalfW = 9;
		int arrowX = (240 - itemWidth) / 2 - arrowHalfW;
		// The 9-pixel arrow is centred vertically in the item row: for a 16-pixel font, arrowY =
		// 299 - 48 + 3.
		int arrowY = 299 - itemHeight - itemHeight * 2 + (itemHeight - arrowHalfW) / 2;
		this.drawArrow(g, arrowX - arrowOffset, arrowY, 0);
		this.drawArrow(g, arrowX + itemWidth + arrowHalfW + arrowOffset, arrowY, 3);
		this.drawText(g, this.menuItems[this.menuIndex], 0, 299 - itemHeight - itemHeight * 2, (byte) 0, new int[] { 10679285, -14277081 }, 240, 10, true);

		this.drawSoftKeys(g, "", "");
		if (this.arrowDir) {
			if (this.arrowOffset < 5) {
				this.arrowOffset++;
			} else {
				this.arrowDir = false;
			}
		} else {
			if (this.arrowOffset > 0) {
				this.arrowOffset--;
			} else {
				this.arrowDir = true;
			}
		}

	}

	/**
	 * Paints black, then tiles the background from (x, y); the pieces animations pass shifted x, y
	 * so that each clipped piece shows its own quarter. With frame set, 49-pixel black bars go at
	 * the top and bottom and the title is drawn in the top bar.
	 */
	private void drawBackground(Graphics g, int x, int y, String title, boolean frame, byte alignment) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 299);

		if (this.background == null) {
			return;
		}

		for (int i = 0; i < 240 / background.getWidth() + 1; i++) {
			for (int j = 0; j < 299 / background.getHeight() + 1; j++) {
				g.drawImage(this.background, x + i * background.getWidth(), y + j * background.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		}

		if (frame) {
			int titleHeight = 49;
			g.setColor(0);

			g.fillRect(0, 0, 240, titleHeight);
			g.fillRect(0, 299 - titleHeight, 240, titleHeight);

			drawTextShadow(g, title, 2, 24 - GameConfig.fontHeight / 2, 10679285, 997176, true, 236, 10, GameConfig.systemFont, alignment, true);
		}
	}

	/**
	 * Pause menu: items spaced one font height plus 4 apart, finger cursor on menuIndex, selected
	 * item in the highlight colour.
	 */
	private void drawPauseMenu(Graphics g) throws Exception {
		drawBackground(g, 0, 0, "", true, (byte) 0);
		int rowSpace = GameConfig.fontHeight + 4;

		int menuY = (240 - rowSpace * Texts.pauseMenu.length) / 2 + 15;
		int menuX = 60;
		int textX = 75;

		// cursorDone is updated on every frame; keyPressed ignores pause-menu keys until the
		// finger has spread out.
		cursorDone = drawChooseFinger(g, menuX, menuY + (menuIndex * rowSpace) + 1);

		for (int i = 0; i < Texts.pauseMenu.length; i++) {
			if (i == menuIndex) {
				drawText(g, Texts.pauseMenu[i], textX, menuY + 3, (byte) 0,
						new int[] { 10679285, 10679285 }, 90, 10, true);
			} else {
				drawText(g, Texts.pauseMenu[i], textX, menuY + 3, (byte) 2,
						new int[] { 997176, 9276813 }, 90, 10, true);
			}

			menuY += rowSpace;
		}

		drawSoftKeys(g, "", "");

	}

	/**
	 * Titles exist only for pages 1 to 3; pages 4, 5 and 6 paint over the framed background in
	 * their own methods.
	 */
	private void drawInfo(Graphics g) throws Exception {

		String title = "";
		switch (helpPage) {
		case 1:
			title = "Help";
			break;
		case 2:
			title = "Settings";
			break;
		case 3:
			title = "About";
			break;
		default:
			break;
		}

		drawBackground(g, 0, 0, title, true, (byte) 0);

		switch (helpPage) {

		case 4:
			this.drawMoreGames(g);
			return;
		case 5:
			drawHighScores(g);
			return;
		case 6:
			drawNameEntry(g);
			break;

		case 1:
		case 3:
			// Up and down page arrows appear only when there are earlier or later pages in
			// textView.
			if (this.textView.page > 0) {
				this.drawArrow(g, 115, 40, 2);
			}
			if (this.textView.page < this.textView.pageCount - 1) {
				this.drawArrow(g, 115, 250, 1);
			}
			if (this.textView != null) {
				this.textView.paint(g, 12, 52);
			}
			this.drawSoftKeys(g, null, "");
			return;

		case 2:

			// Settings page: three option rows; the one at optionIndex gets the highlight colours
			// and bouncing arrows on both sides.
			int tempY = 59;
			int lines = 1;
			g.setClip(0, 0, 240, 299);
			for (int i = 0; i < 3; i++) {

				switch (i) {
				case 0:
					lines = drawTextShadow(g, "Direction Control  " + (altControls ? "Mode1" : "Mode2"), 10,
							tempY, i == this.optionIndex ? 6710886 : 997176, i == this.optionIndex ? 10679285 : 9276813, true, 220, tempY, GameConfig.systemFont, 3, true);
					if (i == this.optionIndex) {
						drawArrow(g, 10 - this.arrowOffset, tempY, 3);
						drawArrow(g, 221 + this.arrowOffset, tempY, 0);
					}
					break;
				case 1:
					lines = drawTextShadow(g, "Map  " + (GameConfig.showMap ? "On" : "Off"), 10, tempY, i == this.optionIndex ? 6710886 : 997176, i == this.optionIndex ? 10679285 : 9276813, true, 220, tempY, GameConfig.systemFont, 3, true);
					if (i == this.optionIndex) {
						drawArrow(g, 10 - this.arrowOffset, tempY, 3);
						drawArrow(g, 221 + this.arrowOffset, tempY, 0);
					}
					break;
				case 2:
					lines = drawTextShadow(g, "Sound effects  " + (MusicPlayer.muted ? "Off" : "On"), 10, tempY, i == this.optionIndex ? 6710886 : 997176, i == this.optionIndex ? 10679285 : 9276813, true, 220, tempY, GameConfig.systemFont, 3, true);
					if (i == this.optionIndex) {
						drawArrow(g, 10 - this.arrowOffset, tempY, 3);
						drawArrow(g, 221 + this.arrowOffset, tempY, 0);
					}
					break;
				default:
					break;
				}
				tempY += GameConfig.fontHeight * lines;
			}

			// With the direction row selected, two extra lines show the keys for the four diagonal
			// moves under the current control mode.
			if (this.optionIndex == 0) {
				tempY += GameConfig.fontHeight + 2;
				lines = drawTextShadow(g, "Up Left" + (altControls ? "2" : "4")
						+ " " + "Up Right"
						+ (altControls ? "6" : "2"), 10, tempY,
						6710886, 10679285, true, 220, 10, GameConfig.systemFont, 3,
						true);
				tempY += GameConfig.fontHeight * lines;
				drawTextShadow(g, "Down Left"
						+ (altControls ? "4" : "8") + " " + "Down Right"
						+ (altControls ? "8" : "6"), 10, tempY,
						6710886, 10679285, true, 220, 10, GameConfig.systemFont, 3,
						true);
			}
			this.drawSoftKeys(g, "", "");

			if (this.arrowDir) {
				if (this.arrowOffset < 5) {
					this.arrowOffset++;
				} else {
					this.arrowDir = false;
				}
			} else {
				if (this.arrowOffset > 0) {
					this.arrowOffset--;
				} else {
					this.arrowDir = true;
				}

			}
			return;
		default:
			break;
		}
	}

	/**
	 * Back (keyCode 21 only) leaves the info page for the game or the menu, except on high scores,
	 * which handles Back itself to close the record view first.
	 */
	private void handleInfoKey(int keyCode, int action) {
		if (keyCode == 21 && this.helpPage != 5) {
			state = (this.fromGame ? (byte) 2 : (byte) 3);
			return;
		}

		switch (helpPage) {
		case 0:
		case 1:
		case 3:
			if (this.textView != null) {
				this.textView.handleKey(keyCode, action, (byte) 1);
			}
			break;
		case 2:
			// Fire or soft key 22 toggles the selected setting and saves it at once; stored "0"
			// means on or Mode1 and "1" means off or Mode2, which is how updateLoading reads them
			// back.
			if (action == Canvas.FIRE || keyCode == 22) {
				switch (this.optionIndex) {

				case 0:
					altControls = !altControls;
					saveRecord("ctrl", "value", altControls ? "0" : "1");
					break;
				case 1:
					GameConfig.showMap = !GameConfig.showMap;
					saveRecord("ctrl", "smap", GameConfig.showMap ? "0" : "1");
					break;
				case 2:

					// After toggling, resumeMusic stops playback when muted and otherwise restarts
					// the title music if the cover has been shown.
					toggleSound();
					this.resumeMusic();

					break;
				default:
					break;
				}
			} else if (action == Canvas.UP) {
				if (this.optionIndex > 0) {
					this.optionIndex--;
				}
			} else if (action == Canvas.DOWN) {
				if (this.optionIndex < 2) {
					this.optionIndex++;
				}
			}
			break;
		case 6:
			this.handleNameKey(keyCode, action);
			break;
		case 4:
			this.handleMoreGamesKey(action);
			break;
		case 5:
			if (!this.cursorDone) {
				return;
			}
			this.handleHighScoreKey(keyCode, action);
			break;
		default:
			break;
		}
	}

	/**
	 * Pause-menu keys. Items: 0 resume, 1 reload the round, 2 help, 3 settings, 4 confirm and go
	 * back to the menu flow, 5 confirm and exit. slideX is reset so the cursor animation restarts
	 * after each key.
	 */
	private void handleMenuKey(int keyCode, int action) throws Exception {
		this.slideX = 0;

		if (action == 21) {
			paused = false;
			return;
		}

		if (action == Canvas.FIRE || keyCode == 22) {
			switch (this.menuIndex) {
			case 0:
				paused = false;
				return;
			case 1:

				startLoading((byte) 2);
				return;

			case 2:

				openText(true, (byte) 1);
				return;
			case 3:
				openText(true, (byte) 2);

				return;
			case 4:

				this.openConfirm(true, false, (byte) 0);
				return;

			case 5:
				this.openConfirm(true, true, (byte) 0);
				return;
			default:
				break;
			}
			return;

		}
		// Up and Down wrap around the pause menu length.
		switch (action) {
		case Canvas.UP:
			if (this.menuIndex > 0) {
				this.menuIndex--;
			} else {
				this.menuIndex = (byte) (Texts.pauseMenu.length - 1);
			}
			return;
		case Canvas.DOWN:
			if (this.menuIndex < Texts.pauseMenu.length - 1) {
				this.menuIndex++;
			} else {
				this.menuIndex = 0;
			}
			break;
		}
	}

	private void drawGame(Graphics g) throws Exception {

		if (paused) {
			drawPauseMenu(g);
			return;
		}

		// Mode 2 draws the stage in layers: background, HUD, foreground.
		switch (mode) {
		case 2:
			stage.paintBackground(g);
			drawHud(g);
			stage.paintForeground(g);

			// In death mode the remaining step count is shown except on special rounds 3, 7, 11
			// and 16, which loadStageLayout loads without a step budget.
			if (gameType == 1 && deathLevel != 3 && deathLevel != 7 && deathLevel != 11 && deathLevel != 16) {
				int locateY = font.height * 3 / 2;
				g.setClip(0, 0, 240, 299);
				drawText(g, "Steps:" + this.stepCount, 0, 299 - locateY, (byte) 2, new int[] { 9276813, 10679285 }, 240, 10, true);
			}
			drawArrow(g, 231, 290, 1);
			break;
		case 14:
			stage.paintBackground(g);

			// Pieces slide apart over the stage; when done, playback script 0 starts (mode 4).
			if (drawPiecesOut(g)) {
				this.enterStage(0);
			}

			break;
		case 4:
			if (!this.mapDirty) {
				stage.paintBackground(g);
			}
			// Letterbox bars frame the scripted playback.
			drawFade(g, 40);
			playback.paint(g);
			break;
		case 13:
			if (this.showHint) {
				drawFade(g, 40);
			}
			// When the hint fade finishes, closeHint advances to the next round.
			if (drawFadeRect(g, 0, 40, 240, 219)) {
				this.closeHint();
			}

			break;
		default:
			break;
		}

		// Drawn last so a message stays on top of every mode.
		drawMessage(g);

	}

	private void drawHud(Graphics g) {
		// Bomb icon with its count and key icon appear only while the hero holds any.
		if (hero.bombs > 0) {
			g.drawImage(bombIcon, 5, 5, Graphics.TOP | Graphics.LEFT);
			drawNumber(g, hero.bombs + "", 25, 5, 0);
		}

		if (hero.keys > 0) {
			g.drawImage(keyIcon, 45, 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Restarts the message animation: msgFade 10 makes the panel open over the next frames, and
	 * msgTimer starts the visible count.
	 */
	public final void showMessage(String txt) {

		this.showMsg = true;
		this.msgTimer = 0;
		this.msgText = txt;
		this.msgFade = 10;

	}

	/**
	 * The panel is drawn 2 * msgFade pixels shorter and moves 4 pixels per frame, so msgFade goes
	 * 10, 6, 2, -2 and the text first appears on the fourth frame. msgTimer hides the message on
	 * the frame it reaches 10, so it shows for 11 frames. Width is the text width capped at 160,
	 * with a tenth of that on each side as margin.
	 */
	private void drawMessage(Graphics g) {
		if (this.showMsg) {
			int mw = font.stringWidth(this.msgText.toCharArray());
			if (mw > 160) {
				mw = 160;
			}
			int bx = (mw / 10);
			TextLayout layout = new TextLayout(this.msgText, mw - bx * 2, GameConfig.fontHeight, 10, GameConfig.systemFont, true);
			layout.setStyle((byte) 3, 10679285, -1, 0);
			int bh = layout.lines.length * font.height + 10;
			g.setClip(0, 0, 240, 299);
			drawPanel(g, 4, 2 + msgFade, mw, bh - msgFade * 2);
			if (msgTimer >= 10) {
				this.showMsg = false;
			}
			msgTimer++;
			// the text appears once the panel has finished opening
			if (this.msgFade > 0) {
				this.msgFade -= 4;
				return;
			}
			layout.paint(g, 4 + bx, 5);
			this.msgFade = (byte) 0;
		}

	}

	/**
	 * Mode2 (altControls off) remaps UP→RIGHT, LEFT→UP, RIGHT→DOWN and DOWN→LEFT; Mode1 passes
	 * actions through unchanged.
	 */
	private int mapDirection(int gameAction) {
		int i = gameAction;
		if (!altControls) {
			switch (gameAction) {
			case Canvas.UP:
				i = Canvas.RIGHT;
				break;
			case Canvas.LEFT:
				i = Canvas.UP;
				break;
			case Canvas.RIGHT:
				i = Canvas.DOWN;
				break;
			case Canvas.DOWN:
				i = Canvas.LEFT;
				break;
			default:
				break;

			}
		}

		return i;
	}

	/**
	 * Takes actor 0 from the stage as the hero and starts play unless the round already failed.
	 */
	public final void onStageReady() {
		this.stopMusic();
		this.hero = this.stage.getPlayer((byte) 0);

		this.startPlaying();
	}

	/**
	 * Black bars from the top down to y and from 246 to the bottom (53 pixels), each edged with a
	 * line. Returns true every time.
	 */
	private static boolean drawFade(Graphics g, int y) {
		g.setColor(0);
		g.fillRect(0, 0, 240, y);
		g.fillRect(0, 246, 240, 53);
		g.setColor(6710886);
		g.drawLine(0, y, 240, y);
		g.drawLine(0, 246, 240, 246);
		return true;
	}

	/**
	 * Skips when the round has already failed (state 5), so a late stage callback cannot resume
	 * play over the fail screen.
	 */
	private void startPlaying() {
		if (state == 5) {
			return;
		}
		state = 2;
		mode = 2;
		hero.start();
	}

	/**
	 * MIDP calls this when the canvas becomes visible; music is resumed except on the
	 * round-cleared screen.
	 */
	public final void showNotify() {
		if (state != 6) {
			this.resumeMusic();
		}
	}

	/**
	 * When the canvas is hidden, play is paused and music stopped, except on the round-cleared
	 * screen.
	 */
	public final void hideNotify() {
		switch (state) {
		case 2:
			this.pauseGame();
			break;
		}
		if (state != 6) {
			if (this.music != null) {
				this.music.stop();
			}
		}
	}

	private void pauseGame() {
		if (state == 2) {
			paused = true;
			this.stopMusic();
		}
	}

	/**
	 * Keys are dropped while input is off (result pieces still sliding) and during scripted
	 * playback except at playback steps 0 and 28.
	 */
	public final void keyPressed(int keyCode) {
		if (!canInput) {
			return;
		}

		if (GameCanvas.state == 2 && mode == 4
				&& playback.step != 28 && playback.step != 0 && !paused) {
			return;
		}

		// Negative key codes are folded to positive so that the codes 21 and 22 and the table in
		// getGameAction match.
		keyCode = Math.abs(keyCode);
		int action = getGameAction(keyCode);
		try {
			switch (GameCanvas.state) {
			case -1:
				// Fire or soft key 22 turns sound on and starts music; Back (21) mutes. Both go to
				// the title screen (state 13).
				if (action == Canvas.FIRE || keyCode == 22) {
					MusicPlayer.muted = false;
					this.music.play(0, -1);
					state = 13;
				} else if (keyCode == 21) {
					MusicPlayer.muted = true;
					state = 13;
					return;
				}
				break;
			case 0:
				// Any key skips the current logo frame.
				this.logoIndex++;
				this.logoTick = 0;

				return;
			case 2: {

				// Soft key 22 in play opens the pause menu with the first item selected.
				if (!paused && isSoftRight(keyCode)) {
					this.menuIndex = 0;
					this.pauseGame();
					return;
				} else if (paused) {
					if (!this.cursorDone) {
						return;
					}
					this.handleMenuKey(keyCode, action);
					return;
				}
				// The '#' key is ignored in play.
				if (keyCode == Canvas.KEY_POUND) {
					return;
				}
				int gameAction = 0;
				switch (GameCanvas.mode) {
				case 2:
					// Directions are remapped by the control mode before reaching the hero.
					gameAction = mapDirection(action);
					this.hero.keyPressed(keyCode, gameAction);

					break;
				case 4:
					playback.keyPressed(keyCode, action);
					break;
				default:
					break;
				}

				// The first key in play opens a 5000 ms window and a fresh buffer; only keys 1, 3,
				// 7 and 9 are recorded.
				if (!this.cheatActive) {
					this.cheatActive = true;
					this.cheatTime = System.currentTimeMillis();
					this.cheatBuffer = new StringBuffer();

				}
				switch (keyCode) {
				case Canvas.KEY_NUM1:
					this.cheatBuffer.append("1");
					break;
				case Canvas.KEY_NUM3:
					this.cheatBuffer.append("3");
					break;
				case Canvas.KEY_NUM7:
					this.cheatBuffer.append("7");
					break;
				case Canvas.KEY_NUM9:
					this.cheatBuffer.append("9");
					break;

				}

				// Once the window is over, the buffer is cleared, so the whole sequence has to be
				// typed within 5 seconds of its first key.
				if (System.currentTimeMillis() - this.cheatTime > 5000) {
					this.cheatActive = false;
					this.cheatBuffer = new StringBuffer();
				}

				// The full sequence clears the round at once through onRoundCleared.
				if (this.cheatBuffer.toString().equals("97319731")) {
					this.onRoundCleared();
					this.cheatBuffer = new StringBuffer();
					this.cheatActive = false;
				}
				break;
			}

			case 3:
				if (action == Canvas.FIRE || keyCode == 22) {
					// With the more-games property set, item 5 opens its URL and About and Exit
					// move to items 6 and 7; otherwise About is 5 and Exit 6.
					if (this.moreGamesEnabled) {

						switch (this.menuIndex) {
						case 0:
							// New Game: when progress exists (unlockedRound above 0), the
							// delete-save prompt comes first; otherwise progress is reset and name
							// entry (info page 6) opens.
							if (this.unlockedRound > 0) {
								openConfirm(false, false, (byte) 1);
							} else {
								this.unlockedRound = 0;
								this.deathModePlan = 0;

								resetName();
								openText(false, (byte) 6);
							}
							return;
						case 1:
							// Classic mode: computeScroll puts the cursor on the highest unlocked
							// round before the round select opens.
							this.gameType = 0;
							computeScroll();
							state = 9;
							break;

						case 2:
							// Death mode uses the same round select, with its cursor placed by
							// computeScrollPlan.
							this.gameType = 1;
							computeScrollPlan();
							state = 9;
							break;
						case 3:
							openText(false, (byte) 1);
							break;

						case 4:
							openText(false, (byte) 2);
							break;
						case 5:
							if (moreGameUrl != null) {
								try {
									Main.main.platformRequest(moreGameUrl);
								} catch (ConnectionNotFoundException e) {
									e.printStackTrace();
								}
							}
							break;

						case 6:
							openText(false, (byte) 3);
							break;

						case 7:

							this.openConfirm(false, true, (byte) 0);
							break;

						}

					} else {
						switch (this.menuIndex) {
						case 0:
							if (this.unlockedRound > 0) {
								openConfirm(false, false, (byte) 1);
							} else {
								this.unlockedRound = 0;
								this.deathModePlan = 0;

								resetName();
								openText(false, (byte) 6);
							}
							return;
						case 1:
							this.gameType = 0;
							computeScroll();
							state = 9;
							break;

						case 2:
							this.gameType = 1;
							computeScrollPlan();

							state = 9;

							break;

						case 3:
							openText(false, (byte) 1);
							break;

						case 4:
							openText(false, (byte) 2);
							break;
						case 5:
							openText(false, (byte) 3);
							break;

						case 6:

							this.openConfirm(false, true, (byte) 0);
							break;

						}
					}

					return;
				}
				if (keyCode == 21) {
					this.openConfirm(false, true, (byte) 0);
					return;
				}
				// Up and Left move back, Down and Right move forward, wrapping at both ends of
				// menuItems.
				switch (action) {
				case Canvas.UP:
				case Canvas.LEFT:
					if (this.menuIndex > 0) {
						this.menuIndex--;
					} else {
						this.menuIndex = (byte) (this.menuItems.length - 1);
					}
					break;
				case Canvas.DOWN:
				case Canvas.RIGHT:
					if (this.menuIndex < this.menuItems.length - 1) {
						this.menuIndex++;
					} else {
						this.menuIndex = 0;
					}
					break;
				}

				break;
			case 4:
				// Classic round 0 first shows the opening story popup (state 99); death round 0
				// shows the limited-steps notice (102); other rounds start straight away.
				if (currentLevel == 0 && gameType != 1) {
					if (action == Canvas.FIRE) {
						state = 99;
						String ending = "After Michael thwarted Dr.King's plan to mass-produce a bio-chemical weapon, everyone believed that peace had been restored, except for Michael. He knew Dr.King was still alive. It turned out that he was right. Ellen, Dr.King's ex-assistant, was kidnapped and Michael followed the tracks to Dr.King's new base.";
						this.showPopup(ending);
					}
				} else {

					if (action == Canvas.FIRE) {
						if (gameType == 1 && this.deathLevel == 0) {
							state = 102;
						} else {
							this.showIntro();
						}
						return;
					}
				}

				return;

			case 5:
				if (action == Canvas.FIRE || keyCode == 22) {

					// A retry reloads the same round; rounds 0, 6, 11 and 16 show no step count.
					if (this.currentLevel != 0 && this.currentLevel != 6
							&& this.currentLevel != 11 && this.currentLevel != 16) {
						this.stepsUsed = 0;
					} else {
						this.stepsUsed = -1;
					}
					this.startLoading((byte) 2);
				} else if (action == 21) {

					// Back leaves the failed round and loads back to the main menu.
					this.startLevelSelect();
				}
				return;
			case 6:
				if (action == Canvas.FIRE || keyCode == 22) {
					// Both branches go to the fade before the next round; a pending new-record
					// flag is cleared first.
					if (!this.newRecord) {
						state = 14;
						setFade(true, 0);
					} else {
						newRecord = false;

						state = 14;
						setFade(true, 0);

					}
				}
				return;
			case 7:
				switch (this.subState) {
				case 0:
					// subState 0: Back returns to where the dialog was opened from; confirm exits
					// the application or loads back to the menu, depending on exitOnConfirm.
					if (action == 21) {
						state = (this.fromGame ? (byte) 2 : (byte) 3);
						return;
					}
					if (action == Canvas.FIRE || keyCode == 22) {
						if (this.exitOnConfirm) {
							Main.main.destroyApp(true);
						} else {
							this.startLevelSelect();

						}
					}
					break;
				case 1:
					if (action == 21) {
						state = 3;
						return;
					}

					// Confirming the delete-save prompt resets both progress counters and the
					// name, then opens name entry.
					if (action == Canvas.FIRE || keyCode == 22) {

						this.unlockedRound = 0;
						this.deathModePlan = 0;

						resetName();
						openText(false, (byte) 6);
					}
					break;
				}
				break;
			case 8:
				this.handleInfoKey(keyCode, action);

				break;
			case 9:
				// Round-select keys wait until the finger animation has settled.
				if (!this.cursorDone) {
					return;
				}

				if (action == 21) {
					state = 3;

				} else if (action == Canvas.FIRE || keyCode == 22) {
					this.confirmLevel();
				} else {
					this.moveLevelCursor(action);
				}
				break;
			case 12:

				// Fire leaves the credits only after the end card has been drawn (aboutEnd).
				if (action == Canvas.FIRE || keyCode == 22) {
					if (this.aboutEnd) {
						this.startLevelSelect();
					}
				}
				break;

			case 13:

				if (action == Canvas.FIRE) {
					state = 3;
				}
				break;
			case 15:

				if (action == Canvas.FIRE) {
					state = 2;
				}
				break;

			case 99:

				// Paged story popups: the round begins (state 99) or the credits start (state 100)
				// once handleKey reports true.
				if (popupView.handleKey(keyCode, action, (byte) 0)) {
					this.showIntro();
				}
				break;

			case 100:

				if (popupView.handleKey(keyCode, action, (byte) 0)) {
					state = 12;
				}
				break;
			case 102:

				if (action == Canvas.FIRE || keyCode == 22) {
					this.showIntro();
				}

				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the cursor images; drawChooseFinger loads them again on its next use.
	 */
	private void clearChooseImages() {
		fingerImage = null;
		barImage = null;
	}

	/**
	 * Draws the selection bar and a finger on each side, clipped so that both move outward by
	 * slideX from the row centre. Returns false while slideX is still below 60, and true once the
	 * cursor has settled.
	 */
	private boolean drawChooseFinger(Graphics g, int x, int y) {
		if (fingerImage == null) {
			try {
				fingerImage = Image.createImage("/res/chooseLevelFinger.png");
				this.barImage = Image
						.createImage("/res/chooseLevelBar.png");
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
		int stX = fingerImage.getWidth() / 2;
		int finH = fingerImage.getHeight();
		int barX = (240 - this.barImage.getWidth()) / 2;
		int barY = this.barImage.getHeight();
		int xInitial = x + (60 - stX);
		int xFinal = xInitial + stX;
		int yInit = y;
		// The bar is revealed through a clip that widens with slideX; the left and right fingers
		// are the two halves of one image, each clipped to its own half.
		g.setClip(xInitial - this.slideX, yInit, this.slideX * 2 + stX * 2, barY);
		g.drawImage(this.barImage, barX, yInit, Graphics.TOP | Graphics.LEFT);
		g.setClip(xInitial - this.slideX, yInit, stX, finH);
		g.drawImage(fingerImage, xInitial - this.slideX, yInit, Graphics.TOP
				| Graphics.LEFT);
		g.setClip(xFinal + this.slideX, yInit, stX, finH);
		g.drawImage(fingerImage, xFinal + this.slideX - stX, yInit, Graphics.TOP
				| Graphics.LEFT);
		g.setClip(0, 0, 240, 299);

		// slideX grows by 13 per frame and is capped at 120, so it reaches 65 on the fifth frame
		// and the method then reports done.
		if (this.slideX < 60) {
			if (this.slideX + 13 < 120) {
				this.slideX += 13;
			} else {
				this.slideX = 120;
			}

			return false;

		}
		return true;
	}

	private void drawChooseLevel(Graphics g) {

		// The list block is centred vertically: listRows rows, each one font height plus
		// rowSpacing tall.
		int listY = (299 - GameConfig.listRows
				* (GameConfig.fontHeight + rowSpacing)) / 2;
		g.setClip(0, 0, 240, 299);
		drawBackground(g, 0, 0, "Select Round", true, (byte) 0);
		int hArrow;
		if (this.arrowImage == null) {
			try {
				this.arrowImage = Image.createImage("/res/chooseLevelArrow.png");
			} catch (IOException ioException) {
			}
		}
		hArrow = this.arrowImage.getWidth();
		int vArrow = this.arrowImage.getHeight() >> 1;
		int hArrowX = (240 - hArrow) / 2;

		if (this.gameType == 0) {
			// Up and down arrows (the top and bottom halves of one image) show when the cursor is
			// not at the first round or before the highest unlocked one.
			if (this.selOffset + this.selTop > 0) {
				g.setClip(hArrowX, listY - 10, hArrow, vArrow);
				g.drawImage(this.arrowImage, hArrowX, listY - 10,
						Graphics.TOP | Graphics.LEFT);
			}
			if (this.selOffset + this.selTop < this.unlockedRound) {
				g.setClip(hArrowX, listY
						+ (rowSpacing + GameConfig.fontHeight) * GameConfig.listRows + 1,
						hArrow, vArrow);
				g.drawImage(this.arrowImage, hArrowX, listY
						+ (rowSpacing + GameConfig.fontHeight) * GameConfig.listRows + 1 - vArrow,
						Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(16777215);
			this.cursorDone = this.drawChooseFinger(g, 60, listY
					+ this.selOffset * (rowSpacing + GameConfig.fontHeight) - 2);

			int level;
			for (int i = 0; i < GameConfig.listRows; i++) {
				level = i + this.selTop;
				String displayStr = Texts.levelName((byte) level);
				if (level == this.selOffset + this.selTop) {
					drawText(g, displayStr, 12, listY
							+ i * (rowSpacing + GameConfig.fontHeight), (byte) 0,
							new int[] { 10679285, 10679285 }, 216, 10, true);

				} else {
					// Rounds beyond unlockedRound appear as "Deactivated" unless the cursor is on
					// them.
					drawText(g, level <= this.unlockedRound ? displayStr : "Deactivated", 12, listY
							+ i * (rowSpacing + GameConfig.fontHeight), (byte) 2,
							new int[] { 997176, 9276813 }, 216, 10, true);
				}
			}
			return;
		}
		if (gameType == 1) {

			if (this.selOffset + this.selTop > 0) {
				g.setClip(hArrowX, listY - 10, hArrow, vArrow);
				g.drawImage(this.arrowImage, hArrowX, listY - 10,
						Graphics.TOP | Graphics.LEFT);
			}
			// Death mode uses deathModePlan as the unlock limit and its own names.
			if (this.selOffset + this.selTop < this.deathModePlan) {
				g.setClip(hArrowX, listY + (rowSpacing + GameConfig.fontHeight) * GameConfig.listRows + 1, hArrow, vArrow);
				g.drawImage(this.arrowImage, hArrowX, listY + (rowSpacing + GameConfig.fontHeight) * GameConfig.listRows + 1 - vArrow, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(16777215);
			this.cursorDone = this.drawChooseFinger(g, 60, listY + this.selOffset * (rowSpacing + GameConfig.fontHeight) - 2);

			for (int i = 0; i < GameConfig.listRows; i++) {
				int level = i + this.selTop;
				String displayStr = Texts.deathLevelNames[level];

				if (level == this.selOffset + this.selTop) {
					drawText(g, displayStr, 12, listY + i * (rowSpacing + GameConfig.fontHeight), (byte) 0, new int[] { 10679285, 10679285 }, 216, 10, true);
				} else {
					// hidden special rounds show as question marks until unlocked
					displayStr = level <= deathModePlan ? displayStr : ((level == 3 || level == 7 || level == 11 || level == 16) ? "?????" : "Deactivated");

					drawText(g, displayStr, 12, listY + i * (rowSpacing + GameConfig.fontHeight), (byte) 2, new int[] { 997176, 9276813 }, 216, 10, true);
				}
			}
		}
	}

	/**
	 * Moves the round cursor. Up first moves the cursor row and then scrolls the list; Down moves
	 * the row up to min(visibleRows, unlocked count), then scrolls while the absolute index is
	 * below the unlock limit. For example, with visibleRows 9 and unlockedRound 3, Down stops at
	 * row 3.
	 */
	private void moveLevelCursor(int action) {
		this.slideX = 0;

		if (this.gameType == 0) {

			switch (action) {
			case Canvas.UP:

				if (this.selOffset > 0) {
					this.selOffset--;
				} else if (this.selOffset <= 0 && this.selTop > 0) {
					this.selTop--;
				}
				break;
			case Canvas.DOWN:

				this.selTotal = (this.selOffset + this.selTop);
				int maxRows = this.visibleRows > this.unlockedRound ? this.unlockedRound
						: this.visibleRows;
				if (this.selOffset < maxRows) {
					this.selOffset++;
				} else if (this.selOffset >= this.visibleRows
						&& this.selTotal < this.unlockedRound) {
					this.selTop++;
				}
				break;
			}
		}

		else if (this.gameType == 1) {
			switch (action) {
			case Canvas.UP:

				if (this.selOffset > 0) {
					this.selOffset--;
				} else if (this.selOffset <= 0 && this.selTop > 0) {
					this.selTop--;
				}
				break;
			case Canvas.DOWN:

				this.selTotal = (this.selOffset + this.selTop);
				int i = this.visibleRows > this.deathModePlan ? this.deathModePlan
						: this.visibleRows;
				if (this.selOffset < i) {
					this.selOffset++;
				} else if (this.selOffset >= this.visibleRows
						&& this.selTotal < this.deathModePlan) {
					this.selTop++;
				}
				break;
			}

		}
	}

	/**
	 * Own mapping of key codes to MIDP actions, plus 21 for Back. The arrow keys and the number
	 * keys 2, 4, 6, 8 and 5 both steer. 10000 means no action.
	 */
	public final int getGameAction(int keyCode) {
		// Codes 1, 2, 5 and 6 are the MIDP action values for up, left, right and down, so codes
		// already equal to an action map to that action.
		switch (keyCode) {
		case 1:
		case Canvas.KEY_NUM2:
			return Canvas.UP;
		case 2:
		case Canvas.KEY_NUM4:
			return Canvas.LEFT;
		case 5:
		case Canvas.KEY_NUM6:
			return Canvas.RIGHT;
		case 6:
		case Canvas.KEY_NUM8:
			return Canvas.DOWN;
		case 11:
		case 21:
			return 21;
		case 20:
		case Canvas.KEY_NUM5:
			return Canvas.FIRE;
		default:
			return 10000;
		}
	}

	/**
	 * Soft key 22 opens the pause menu in play.
	 */
	private static boolean isSoftRight(int keyCode) {
		if (keyCode == 22) {
			return true;
		}
		return false;
	}

	/**
	 * Same playback guard as keyPressed, but without the pause check; the released action goes to
	 * the hero.
	 */
	public final void keyReleased(int keyCode) {
		if (GameCanvas.state == 2 && GameCanvas.mode == 4
				&& playback.step != 28 && playback.step != 0) {
			return;
		}
		int action = this.getGameAction(Math.abs(keyCode));

		if (this.hero != null) {
			hero.keyReleased(action);
		}
	}

	/**
	 * Switches to the loading screen (state 1), resets the bar and flags, drops the cover and
	 * stops music. The loading itself happens later, when run() calls updateLoading; this method
	 * only prepares it and starts a repaint thread.
	 */
	private void startLoading(byte loadType) throws Exception {
		state = 1;
		GameCanvas.loadType = loadType;
		GameCanvas.loadProgress = 0;
		GameCanvas.loadTarget = 220;
		this.loaded = false;
		this.loadFinished = false;
		this.loadDone = false;

		this.clearCover();

		this.stopMusic();

		// keeps repainting the loading screen until loading is done
		Thread render = new Thread() {

			// Repaints every 20 ms while threadRunning is set; updateLoading clears it, and the
			// thread then repaints once more and ends.
			public void run() {
				while (true) {
					try {
						canvas.repaint(0, 0, 240, 299);
						if (threadRunning) {
							sleep(20);
						} else {
							canvas.repaint(0, 0, 240, 299);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			private final GameCanvas canvas;
			{
				// The instance initializer runs before start(), so threadRunning is already true
				// when the loop first checks it.
				canvas = GameCanvas.this;

				threadRunning = true;
			}
		};
		render.start();

		clearChooseImages();

	}

	private void stopMusic() {
		if (music != null) {
			music.stop();
		}
	}

	/**
	 * Performs the loading for loadType, then jumps the bar to its end and stops the repaint
	 * thread. onLoadComplete runs only after a paint has seen the bar at its end (loadFinished).
	 * Types 0, 6, 2 and 5 set loadDone so later run() iterations do not load again.
	 */
	private void updateLoading() throws Exception {

		if (!loadDone) {
			switch (loadType) {
			case 0:
			case 6:

				loadRecord("rms", "record");
				String controls = loadRecord("ctrl", "value");
				// Stored "1" selects Mode2; a missing value or anything else keeps Mode1. A stored
				// "1" for smap turns the map off.
				altControls = (controls == null || !controls.equals("1"));
				GameConfig.showMap = !"1".equals(loadRecord("ctrl", "smap"));
				readProgress();
				loadName();
				this.loadImages();
				loadCover();
				this.music = new MusicPlayer(new String[] { "/res/title.mid",
						"/res/win.mid", "/res/kill.wav", "/res/bomb.wav",
						"/res/knock.wav", "/res/tip.mid", "/res/lose.mid",
						"/res/open.mid", "/res/alarm.mid" });
				this.loadDone = true;
				break;
			case 2:

				// Rounds 0, 6, 11 and 16 show no step count (-1); others start counting at 0.
				if (this.currentLevel != 0 && this.currentLevel != 6
						&& this.currentLevel != 11 && this.currentLevel != 16) {
					this.stepsUsed = 0;
				} else {
					this.stepsUsed = -1;
				}
				loadStageLayout(false);
				// Progress is saved on every round load, so an unlock made by advance is kept.
				saveProgress();
				this.loadDone = true;

				break;
			case 3:
				// Starts the credits so the text enters at the bottom edge (see paint case 12).
				this.creditsY = 140;
				if (this.stage != null) {
					this.stage.reset();
				}
				loadCover();
				break;

			case 5:
				loadCover();
				this.loadDone = true;
				break;
			default:
				break;
			}

		}

		// Forces the bar to its end position, so the next paint sets loadFinished.
		if (this.loadingImages != null) {
			GameCanvas.loadProgress = GameCanvas.loadTarget
					- this.loadingImages[1].getWidth() / 2;
		} else {
			GameCanvas.loadProgress = GameCanvas.loadTarget - 4;
		}

		threadRunning = false;
		this.repaint();

		if (loadFinished) {
			onLoadComplete();
		}
	}

	/**
	 * Starts scripted playback with the given script number in mode 4.
	 */
	private void enterStage(int script) throws Exception {
		state = 2;
		mode = 4;
		playback.play(script);
	}

	public final void loadRecording(Vector frames) {
		try {
			state = 2;
			mode = 4;
			playback.playFrames(frames);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a round's event resource in a fixed order: stage events, the playback script, an actor
	 * count, then data for actors 1 to n. The reads must match that order in the resource.
	 */
	private void loadStage(String path, byte level) throws Exception {
		DataInputStream dis = new DataInputStream(this.getClass()
				.getResourceAsStream(path));

		Stage.readEvents(dis, level);

		playback.load(dis);

		byte actorCount = dis.readByte();
		for (int i = 0; i < actorCount; i++) {
			Hero actor = stage.getActor((byte) (i + 1));
			if (actor != null) {
				actor.load(dis);
			}
		}

		dis.close();
	}

	/**
	 * Resets the stage and loads type 5, which ends on the main menu (state 3) with title music.
	 */
	private void startLevelSelect() throws Exception {
		if (stage != null) {
			stage.reset();
		}
		this.menuIndex = 0;
		this.startLoading((byte) 5);
	}

	/**
	 * Fail screen: input stays off until the pieces have slid in.
	 */
	public final void onFail() {
		state = 5;
		this.initPiecesIn();
		this.canInput = false;
		this.music.play(6, 1);
	}

	/**
	 * Loads type 3; onLoadComplete then shows the ending popup in classic mode or the credits in
	 * death mode.
	 */
	public final void playEnding() throws Exception {
		this.startLoading((byte) 3);
		aboutEnd = false;
		creditsEnded = false;
	}

	/**
	 * Round-cleared screen: drops any show pictures, starts the slide-in and blocks input until it
	 * ends.
	 */
	public final void onRoundCleared() {
		state = 6;
		if (this.showActive) {
			clearShowImages();
		}
		this.initPiecesIn();
		this.canInput = false;
		this.music.play(1, 1);
	}

	/**
	 * The chosen round index is selOffset + selTop, stored in currentLevel or deathLevel depending
	 * on gameType.
	 */
	private void confirmLevel() throws Exception {
		if (gameType == 0) {
			this.currentLevel = (byte) (this.selOffset + this.selTop);
		} else if (gameType == 1) {
			this.deathLevel = (byte) (this.selOffset + this.selTop);
		}

		if (this.currentLevel != 0 && this.currentLevel != 6
				&& this.currentLevel != 11 && this.currentLevel != 16) {
			stepsUsed = 0;
		} else {
			stepsUsed = -1;
		}

		this.startLoading((byte) 2);
	}

	private void finishStage() throws Exception {
		this.advance();
	}

	/**
	 * Moves to the next round. In classic mode, after round 16 (index + 1 reaching 17) the ending
	 * plays; otherwise the index grows and, at the unlock frontier, unlockedRound grows with it.
	 * For example, currentLevel 4 with unlockedRound 4 gives 5 and 5. Death mode does the same
	 * with deathLevel and deathModePlan, ending at the last entry of Texts.deathLevelNames.
	 */
	public final void advance() throws Exception {
		if (gameType == 0) {
			if (this.currentLevel + 1 >= 17) {
				this.playEnding();
				return;
			} else {
				if (this.currentLevel < this.unlockedRound) {
					this.currentLevel++;
				} else if (this.currentLevel >= this.unlockedRound) {
					this.currentLevel++;
					this.unlockedRound++;
				}
			}
		} else if (gameType == 1) {
			if (deathLevel >= Texts.deathLevelNames.length - 1) {
				this.playEnding();
				return;
			}

			if (deathLevel < deathModePlan) {
				deathLevel++;

			} else if (deathLevel >= deathModePlan) {
				deathLevel++;
				this.deathModePlan++;

			}
		}

		// As elsewhere, this step check tests currentLevel even in death mode.
		if (this.currentLevel != 0 && this.currentLevel != 6
				&& this.currentLevel != 11 && this.currentLevel != 16) {
			this.stepsUsed = 0;
		} else {
			this.stepsUsed = -1;
		}
		this.startLoading((byte) 2);
	}

	/**
	 * Advances first, while showHint is still set; the flag is cleared afterwards.
	 */
	private void closeHint() throws Exception {
		this.advance();
		this.showHint = false;
	}

	/**
	 * Tip panel along the bottom with a 5-pixel margin, sized to the wrapped lines plus 8 pixels;
	 * hintShown records that a tip was drawn.
	 */
	public final void drawTip(Graphics g, String text) {
		TextLayout tipLayout = new TextLayout(text, 222, GameConfig.fontHeight, 10, GameConfig.systemFont, true);
		tipLayout.setStyle((byte) 0, 9298906, 0, 0);
		int boxH = tipLayout.lines.length * GameConfig.fontHeight + 8;
		int boxY = 299 - boxH - 5;
		drawPanel(g, 5, boxY, 230, boxH);
		tipLayout.paint(g, 9, boxY + 4 + 5);
		this.hintShown = true;
	}

	public final void drawSpeaker(Graphics g, int x, int y, int portrait) {
		// Portrait 0 takes speaker name 0, 21 name 1, 20 name 2 and all others name 3. The
		// portrait sits above y and the name is drawn to its right.
		String name;
		if (portrait == 0) {
			name = Texts.speakerNames[0];
		} else if (portrait == 21) {
			name = Texts.speakerNames[1];
		} else if (portrait == 20) {
			name = Texts.speakerNames[2];
		} else {
			name = Texts.speakerNames[3];
		}
		if (stage.portraits[portrait] != null) {
			g.drawImage(stage.portraits[portrait], x, y - stage.portraits[portrait].getHeight(), Graphics.TOP | Graphics.LEFT);
			drawTextShadow(g, name + ":", x + stage.portraits[portrait].getWidth(), y - GameConfig.fontHeight,
					15725074, 71447, true, 240 - x - stage.portraits[portrait].getWidth(), 10, GameConfig.systemFont, 0, true);
		}
	}

	/**
	 * Main loop: repaint, expire the cheat window, and in state 1 run updateLoading once the first
	 * loading frame has been drawn. Each pass sleeps frameDelayValue ms, except the state-1 pass
	 * made before that first loading frame.
	 */
	public final void run() {

		while (running) {
			try {

				repaint();

				if (this.cheatActive) {
					if (System.currentTimeMillis() - this.cheatTime > 5000) {
						this.cheatActive = false;
					}

				}

				switch (state) {

				case 1:
					if (!loaded) {
						break;
					}
					this.updateLoading();

					Thread.sleep(frameDelayValue);
					break;

				default:
					Thread.sleep(frameDelayValue);
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			this.frameCounter++;

			if (this.frameCounter >= 5) {
				this.frameCounter = 0;
			}

		}
	}

	/**
	 * Starts a round: unpauses, enters mode 14 and places the pieces so that they slide apart over
	 * the stage.
	 */
	private void showIntro() {
		paused = false;

		state = 2;
		mode = 14;
		initPiecesOut();

	}

	private void showLevelTitle() {
		state = 4;
	}

	/**
	 * Builds the stage once from its base resource, then loads the map, sprites and events for the
	 * current round. Death rounds map to regular maps: 0 to 2 give 1 to 3, 4 and 5 stay, 6 gives
	 * 7, 8 to 10 and 12 to 15 stay. Rounds 3 and 7 use special maps 0 and 1, and rounds 11 and 16
	 * only load pictures.
	 */
	private void loadStageLayout(boolean reload) throws Exception {

		if (this.stage == null) {
			this.stage = new Stage(this);
			this.stage.load(this, "/res/0.mpd");
		}

		this.mapDirty = false;
		paused = false;
		this.stage.reset();

		if (gameType == 0) {
			stage.loadMap("/res/map.pak", this.currentLevel);
			stage.setView(240, 299);
			stage.loadSprites("/res/spit.pak", reload, this.currentLevel);
			loadStage("/res/event.pak", this.currentLevel);
		} else if (gameType == 1) {
			int specialLevel = 0;
			byte rLevel;
			if (deathLevel < 3) {
				rLevel = (byte) (deathLevel + 1);
			} else if (deathLevel > 3 && deathLevel < 6) {
				rLevel = deathLevel;
			} else if (deathLevel > 5 && deathLevel < 7) {
				rLevel = (byte) (deathLevel + 1);
			} else if (deathLevel > 7 && deathLevel < 11) {
				rLevel = deathLevel;
			} else {
				// Only round values 3, 7, 11 and from 16 on reach the special branch; 12 to 15
				// fall through to the regular maps.
				if (deathLevel <= 11 || deathLevel >= 16) {
					// special rounds use their own map set or only show pictures
					if (deathLevel == 3) {
						specialLevel = 0;
					} else if (deathLevel == 7) {
						specialLevel = 1;
					} else if (deathLevel == 11 || deathLevel == 16) {
						// Picture rounds load nothing else and return before any view setup.
						this.loadShowImages();
						return;
					}

					stage.loadMap("/res/m0.pak", specialLevel);
					stage.setView(240, 299);
					stage.loadSprites("/res/s0.pak", reload, (byte) specialLevel);
					loadStage("/res/e0.pak", (byte) specialLevel);
					stage.setView(hero.posX, hero.posY);
					needRedraw = false;
					if (this.hero != null) {
						this.hero.moving = false;
					}
					return;
				}
				rLevel = deathLevel;
			}

			stage.loadMap("/res/map.pak", rLevel);
			stage.setView(240, 299);
			stage.loadSprites("/res/spit.pak", reload, rLevel);
			loadStage("/res/event.pak", rLevel);
			// stepIndex skips the map numbers death mode never uses (6 and 11): maps 1 to 5 give 0
			// to 4, 7 to 10 give 5 to 8, 12 to 15 give 9 to 12. For example, round 6 gives map 7,
			// stepIndex 5 and stepCount 105 + 6 = 111.
			int stepIndex = 0;
			if (rLevel > 0 && rLevel < 6) {
				stepIndex = rLevel - 1;
			} else if (rLevel > 6 && rLevel < 11) {
				stepIndex = rLevel - 2;
			} else if (rLevel > 11 && rLevel < 16) {
				stepIndex = rLevel - 3;
			}

			// six steps more than the expected minimum
			this.stepCount = (short) (this.levelStepCounts[stepIndex] + 6);
		}

		// Centres the view on the hero once the actors have been loaded.
		stage.setView(hero.posX, hero.posY);

		needRedraw = false;

		if (this.hero != null) {
			this.hero.moving = false;
		}
	}

	/**
	 * Both counters are stored as decimal strings in store "rms"; errors are only printed, so a
	 * failed save keeps the old values.
	 */
	private void saveProgress() {
		try {
			SaveStore rsmgr = new SaveStore();
			rsmgr.open("rms");
			rsmgr.put("plan", "" + this.unlockedRound);
			rsmgr.put("deathModePlan", "" + this.deathModePlan);
			rsmgr.close();
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Missing keys read as 0, so a first run starts with only the first round unlocked. Both list
	 * cursors are then placed on the newest round.
	 */
	private void readProgress() {
		try {
			SaveStore rsmgr = new SaveStore();
			rsmgr.open("rms");
			this.unlockedRound = (byte) SaveStore.getInt("plan", 0);
			this.deathModePlan = (byte) SaveStore.getInt("deathModePlan", 0);
			rsmgr.close();
			computeScroll();
			computeScrollPlan();
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Puts the cursor on the highest unlocked round. For example, with unlockedRound 12 and
	 * visibleRows 9, the row is 9 and the list top is 3, so 3 + 9 = 12.
	 */
	private void computeScroll() {
		this.selOffset = (this.unlockedRound > this.visibleRows ? this.visibleRows
				: this.unlockedRound);
		this.selTop = ((byte) (this.unlockedRound - this.selOffset));
	}

	private void loadImages() throws Exception {

		numberImage = Image.createImage("/res/nums.png");
		shadowImage = Image.createImage("/res/shadow.png");
		tipImage = Image.createImage("/res/tip.png");

		this.arrowStripImage = Image.createImage("/res/jiantou.png");
		this.buttonImage = Image.createImage("/res/button.png");
		this.bombIcon = Image.createImage("/res/b.png");
		this.keyIcon = Image.createImage("/res/key.png");

	}

	/**
	 * Only null versus non-null matters: right shows the icon at the right corner, left the one at
	 * the left. Both are clipped to 20×20 from the same image.
	 */
	private void drawSoftKeys(Graphics g, String right, String left) {
		// Both icons come from one image: the right corner shows its first 20 pixels, and the left
		// corner draws the image 17 pixels left of the screen edge so that the next 20 columns
		// show through the clip at x 3.
		int y = 299 - buttonImage.getHeight();
		int x = 240 - buttonImage.getWidth() / 2 - 3;
		if (right != null) {
			g.setClip(x, y, 20, 20);
			g.drawImage(buttonImage, x, y - 1, Graphics.TOP | Graphics.LEFT);
		}
		if (left != null) {
			g.setClip(3, y, 20, 20);
			g.drawImage(buttonImage, -17, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Fade-in starts at alpha 0 and rises; fade-out starts at 0xEE and falls. The low 24 bits of
	 * alpha are the colour.
	 */
	public static void setFade(boolean f, int alpha) {
		fadeIn = f;

		if (fadeIn) {
			fadeAlpha = 0x00000000 | alpha;
		} else {
			fadeAlpha = 0xee000000 | alpha;
		}

		fadeActive = true;
	}

	public static final boolean drawFadeRect(Graphics g, int x, int y, int width, int height) {
		int step = 0x11000000; // one alpha step
		if (fadeActive) {
			if (fadeIn) {
				// Fade-in draws 14 steps (0x00 to 0xDD), then fills solid black and reports done on
				// every later call.
				if ((fadeAlpha & 0xff000000) == 0xee000000) {
					g.setColor(0);
					g.fillRect(x, y, width, height);
					return true;
				}

				renderer.fillPolygon(new int[] { x, x + width, x + width, x }, new int[] { y, y, y + height, y + height }, fadeAlpha);
				fadeAlpha += step;
				return false;
			} else {
				// Fade-out draws at 0xEE down to 0x22 (13 steps) and reports done once the alpha
				// reaches 0x11; it draws no solid fill at the end.
				if ((fadeAlpha & 0xff000000) == step) {
					return true;
				}

				renderer.fillPolygon(new int[] { x, x + width, x + width, x }, new int[] { y, y, y + height, y + height }, fadeAlpha);

				fadeAlpha -= step;
			}
		}

		// Returns false whenever no fade is active.
		return false;
	}

	/**
	 * Only align 0, 1 and 3 set a style. Returns the line count, so callers can stack blocks.
	 */
	private static int drawTextShadow(Graphics g, String txt, int x, int y,
			int color, int shadowColor, boolean shadow, int width,
			int pageLines, Font font, int align, boolean border) {
		// pageLines goes to the layout; callers stack blocks using the returned line count.
		TextLayout layout = new TextLayout(txt, width, GameConfig.fontHeight, pageLines, font, border);

		if (!shadow) {
			shadowColor = -shadowColor;
		}

		if (align == 0) {
			layout.setStyle((byte) 0, shadowColor, color, 0);
		} else if (align == 1) {
			layout.setStyle((byte) 1, shadowColor, color, 0);
		} else if (align == 3) {
			layout.setStyle((byte) 3, shadowColor, color, 0);
		}
		layout.paint(g, x, y);

		return layout.lines.length;
	}

	/**
	 * With shadow, a black copy is drawn one pixel right and down before the main text.
	 */
	private static int drawText(Graphics g, String txt, int x, int y,
			int color, boolean shadow, int width, int pageLines, Font font,
			byte align, boolean border) {
		TextLayout layout = new TextLayout(txt, width, GameConfig.fontHeight, pageLines, font, border);

		layout.setStyle(align, color, -1, 0);

		if (shadow) {
			TextLayout shadowLayout = new TextLayout(txt, width, GameConfig.fontHeight,
					pageLines, font, border);

			shadowLayout.setStyle(align, 0, -1, 0);
			shadowLayout.paint(g, x + 1, y + 1);
		}

		layout.paint(g, x, y);

		return layout.lines.length;

	}

	/**
	 * Draws digits from a strip where each character cell is 8 pixels wide and '/' is cell 10.
	 * Text starting with '-' is skipped and "0" draws cell 0 directly. For each character, the
	 * strip is shifted left by 8 * digit so that cell sits under an 8x11 clip at the pen; for
	 * digit 3 at pen 25, the strip is drawn at 1 and cells 25 to 33 show. The pen then moves gap +
	 * 7.
	 */
	private static void drawNumber(Graphics g, String text, int x, int y,
			int gap) {

		if (text.startsWith("-")) {
			return;
		}

		int iPrev = 1;
		int penX = x;
		int len = text.length();

		if (text.equals("0")) {
			g.setClip(x, y, 8, 11);
			g.drawImage(numberImage, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			for (int i = 0; i < len; i++) {
				// iPrev stays one ahead of i, so each substring is a single character.
				String str = text.substring(i, iPrev);

				int j = 0;
				if (str.equals("/")) {
					j = 10;
				} else {
					j = Integer.parseInt(str);
				}

				// digits sit side by side in the strip, 8 pixels each
				int drawX = penX - 8 * j;

				g.setClip(drawX + (8 * j), y, 8, 11);

				g.drawImage(numberImage, drawX, y, Graphics.TOP | Graphics.LEFT);

				iPrev++;

				penX += gap + 7;
			}
		}

		g.setClip(0, 0, 240, 299);

	}

	/**
	 * Writes one key into the named store; any error is printed and ignored.
	 */
	private static void saveRecord(String name, String key, String value) {
		try {

			SaveStore rsmgr = new SaveStore();
			rsmgr.open(name);
			rsmgr.put(key, value);
			rsmgr.close();
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Returns null when the key is missing or the store cannot be read, so callers must handle
	 * null.
	 */
	private static String loadRecord(String name, String key) {
		String str = null;
		try {
			SaveStore rsmgr = new SaveStore();
			rsmgr.open(name);
			str = SaveStore.getString(key);
			rsmgr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;

	}

	/**
	 * Moves on from the loading screen according to loadType, then releases the loading images. A
	 * round load goes to the round title, or to the picture show (state 101) when loadShowImages
	 * ran.
	 */
	private void onLoadComplete() {
		switch (loadType) {
		case 2:
			if (!this.showActive) {
				this.showLevelTitle();
			} else {
				state = 101;
				this.showStart = System.currentTimeMillis();
			}
			break;
		case 3:
			setFade(false, 0);
			if (gameType == 0) {
				state = 100;
				String theEnd = "Michael and Ellen successfully got out of the base. Ellen lived incognito and Michael kept up the chase for Dr.King and his bio-chemical weapon.";
				this.showPopup(theEnd);
			} else if (gameType == 1) {

				state = 12;
			}

			this.music.play(0, -1);
			break;
		case 0:
		case 5:
			state = 3;
			this.music.play(0, -1);
			break;
		// Start-up loading ends on the sound prompt (state -1), which decides whether music plays.
		case 6:
			state = -1;
			break;

		}

		this.freeLoadingImages();
	}

	private static void toggleSound() {
		MusicPlayer.muted = !MusicPlayer.muted;
	}

	/**
	 * When muted, any music is stopped; otherwise the title music restarts only after the cover
	 * has been shown or while the credits or ending popup are up.
	 */
	private void resumeMusic() {
		if (MusicPlayer.muted) {
			this.stopMusic();
			return;
		}

		if (this.scrolled || state == 12 || state == 100) {
			this.music.play(0, -1);
		}
	}

	/**
	 * Bordered panel: two outline rectangles, two nested fills, and bars along the top and bottom
	 * edges. The corner image is loaded once into a static field and reused for all four corners.
	 */
	private static void drawPanel(Graphics g, int x, int y, int width, int height) {
		if (cornerImage == null)
			try {
				cornerImage = Image.createImage("/res/bar.png");
			} catch (IOException e) {

				e.printStackTrace();
			}

		int cornerH = cornerImage.getHeight();
		int cornerW = cornerImage.getWidth();
		RenderTarget target = GraphicsUtil.wrap(g);
		g.setColor(6545616);
		g.drawRect(x, y, width, height);

		g.setColor(4697506);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);

		g.setColor(71447);
		g.fillRect(x + 2, y + 2, width - 3, height - 3);

		g.setColor(473402);
		g.fillRect(x + 4, y + 4, width - 7, height - 7);

		g.setColor(2652019);

		g.fillRect(x, y, width, 2);

		g.fillRect(x, y + height - 1, width, 2);

		// the corner image is mirrored or rotated for each corner
		target.drawImage(cornerImage, x, y, 0);
		target.drawImage(cornerImage, x, (y + height - cornerH) + 1, 16384);
		target.drawImage(cornerImage, (x + width - cornerW) + 1, y, 8192);
		target.drawImage(cornerImage, (x + width - cornerW) + 1, (y + height - cornerH) + 1, 180);

	}

	/**
	 * Resets the cover scroll and the scrolled flag; the more-games pictures are loaded together
	 * with the cover.
	 */
	private void loadCover() throws Exception {
		if (this.coverImage == null) {
			this.coverImage = Image.createImage("/res/coverb.png");
		}
		this.scrollX = 0;
		this.scrollY = 240;
		this.scrolled = false;

		if (moreGamesEnabled) {
			loadMoreGames();
		}

	}

	private void clearCover() {
		this.coverImage = null;
		this.scrolled = false;
		clearMoreGames();
	}

	private static void log(String str) {
		System.out.println(str);
	}

	/**
	 * arrowStripImage holds 9-pixel arrow cells side by side; dir picks the cell, which is shifted
	 * under a 9x9 clip at (x, y).
	 */
	private void drawArrow(Graphics g, int x, int y, int dir) {
		g.setClip(x, y, 9, 9);
		g.drawImage(this.arrowStripImage, x - dir * 9, y, Graphics.TOP
				| Graphics.LEFT);
		g.setClip(0, 0, 240, 299);
	}

	/**
	 * Four 120x149 quarters of the framed background move diagonally outward by pieceStep per
	 * frame, each drawn through a clip with the background offset so it shows its own quarter.
	 * With maxDist 149 and a step of 8, it returns false for 19 frames (curDist reaches 152) and
	 * then true.
	 */
	private boolean drawPiecesOut(Graphics g) {
		if (this.background == null) {
			return true;
		}

		int cx = this.cornerPos[0]; // left top corner
		int cy = this.cornerPos[1];

		g.setClip(cx, cy, pieceW, pieceH);
		drawBackground(g, cornerPos[0], cornerPos[1], "", true, (byte) 0);

		cx = this.cornerPos[2]; // right top corner
		cy = this.cornerPos[3];

		g.setClip(cx, cy, pieceW, pieceH);
		drawBackground(g, cornerPos[2] - pieceW, cornerPos[3], "", true,
				(byte) 0);

		cx = this.cornerPos[4]; // left bottom corner
		cy = this.cornerPos[5];
		g.setClip(cx, cy, pieceW, pieceH);
		drawBackground(g, cornerPos[4], cornerPos[5] - pieceH, "", true, (byte) 0);

		cx = this.cornerPos[6]; // right bottom corner
		cy = this.cornerPos[7];
		g.setClip(cx, cy, pieceW, pieceH);
		drawBackground(g, cornerPos[6] - pieceW, cornerPos[7] - pieceH, "", true, (byte) 0);

		g.setClip(0, 0, 240, 299);

		if (this.curDist < this.maxDist) {
			int[] dirs = { -1, -1, 1, -1, -1, 1, 1, 1 };
			for (int i = 0; i < this.cornerPos.length; i++) {
				this.cornerPos[i] += dirs[i] * this.pieceStep;
			}

			this.curDist += this.pieceStep;
			return false;
		}
		return true;
	}

	/**
	 * Reverse of drawPiecesOut: the quarters start maxDist away and move inward. After 19 steps of
	 * 8 they have gone 152 pixels, 3 past the join, so the positions are then reset exactly to the
	 * origin layout before returning true.
	 */
	private boolean drawPiecesIn(Graphics g) {
		if (this.background == null) {
			return true;
		}

		int cx = this.cornerPos[0]; // left top corner
		int cy = this.cornerPos[1];

		g.setClip(cx, cy, pieceW, pieceH);
		drawBackground(g, cornerPos[0], cornerPos[1], "", true, (byte) 0);

		cx = this.cornerPos[2]; // right top corner
		cy = this.cornerPos[3];

		g.setClip(cx, cy, pieceW, pieceH);
		drawBackground(g, cornerPos[2] - pieceW, cornerPos[3], "", true, (byte) 0);

		cx = this.cornerPos[4]; // left bottom corner
		cy = this.cornerPos[5];
		g.setClip(cx, cy, pieceW, pieceH);
		drawBackground(g, cornerPos[4], cornerPos[5] - pieceH, "", true, (byte) 0);

		cx = this.cornerPos[6]; // right bottom corner
		cy = this.cornerPos[7];
		g.setClip(cx, cy, pieceW, pieceH);
		drawBackground(g, cornerPos[6] - pieceW, cornerPos[7] - pieceH, "", true, (byte) 0);

		g.setClip(0, 0, 240, 299);
		int[] dirs = { 1, 1, -1, 1, 1, -1, -1, -1 };

		if (this.curDist < this.maxDist) {
			for (int i = 0; i < this.cornerPos.length; i++) {
				this.cornerPos[i] += pieceStep * dirs[i];
			}

			this.curDist += this.pieceStep;
			return false;
		}
		this.cornerPos[0] = this.originX;
		this.cornerPos[1] = this.originY;
		this.cornerPos[2] = originX + pieceW;
		this.cornerPos[3] = originY;
		this.cornerPos[4] = originX;
		this.cornerPos[5] = originY + pieceH;
		this.cornerPos[6] = originX + pieceW;
		this.cornerPos[7] = originY + pieceH;
		return true;
	}

	/**
	 * Places each quarter maxDist off its final corner along its diagonal. Both origins are 0, so
	 * maxDist is pieceH = 149.
	 */
	private void initPiecesIn() {
		if (this.background == null) {
			return;
		}
		this.originX = 0;
		this.originY = 0;
		this.curDist = 0;
		this.pieceW = 120;
		this.pieceH = 149;
		this.maxDist = originX > originY ? this.originX + this.pieceW : originY + this.pieceH;
		this.cornerPos[0] = this.originX - this.maxDist;
		this.cornerPos[1] = this.originY - this.maxDist;
		this.cornerPos[2] = this.originX + this.pieceW + this.maxDist;
		this.cornerPos[3] = this.originY - this.maxDist;
		this.cornerPos[4] = this.originX - this.maxDist;
		this.cornerPos[5] = this.originY + this.pieceH + this.maxDist;
		this.cornerPos[6] = this.originX + this.pieceW + this.maxDist;
		this.cornerPos[7] = this.originY + this.pieceH + this.maxDist;
	}

	/**
	 * Places the quarters in their joined positions, from which drawPiecesOut moves them apart.
	 */
	private void initPiecesOut() {
		if (this.background == null) {
			return;
		}
		this.originX = 0;
		this.originY = 0;
		this.curDist = 0;
		this.pieceW = 120;
		this.pieceH = 149;
		this.maxDist = originX > originY ? this.originX + this.pieceW : originY + this.pieceH;
		log("distance=" + this.maxDist);
		this.cornerPos[0] = this.originX;
		this.cornerPos[1] = this.originY;
		this.cornerPos[2] = this.originX + this.pieceW;
		this.cornerPos[3] = this.originY;
		this.cornerPos[4] = this.originX;
		this.cornerPos[5] = this.originY + pieceH;
		this.cornerPos[6] = this.originX + pieceW;
		this.cornerPos[7] = this.originY + pieceH;
	}

	/**
	 * Centres the classic or death round name vertically.
	 */
	private void drawLevelName(Graphics g) {
		String str = null;
		if (this.gameType == 0) {
			str = Texts.levelName(this.currentLevel);
		} else if (this.gameType == 1) {
			str = Texts.deathLevelNames[this.deathLevel];
		}

		drawText(g, str, 12, (299 - (GameConfig.fontHeight + 2)) / 2 + 1,
				(byte) 2, new int[] { 10679285, 997176 }, 216, 10,
				true);
	}

	/**
	 * Shows one more-games picture with bobbing corner arrows and its text. slideState 1 slides
	 * the current and next pictures diagonally by 5 pixels per frame up to 150, then makes the
	 * next one current. The last picture is drawn 8 pixels higher.
	 */
	private void drawMoreGames(Graphics g) {
		g.setClip(0, 0, 240, 299);
		g.setColor(0);
		g.fillRect(0, 0, 240, 299);

		if (this.moreGameArrow == null || this.moreGameImages == null) {
			return;
		}
		int x = (240 - this.moreGameImages[this.curGame].getWidth()) / 2;
		int y = (299 - this.moreGameImages[this.curGame].getHeight()) / 2 - 38;
		int x2 = (240 - this.moreGameImages[this.nextGame].getWidth()) / 2;
		int y2 = (299 - this.moreGameImages[this.nextGame].getHeight()) / 2 - 38;

		if (this.curGame == this.moreGameImages.length - 1) {
			y -= 8;
		}
		if (this.nextGame == this.moreGameImages.length - 1) {
			y2 -= 8;
		}

		switch (this.slideState) {
		case 0: {
			int arrowImageWidth = this.moreGameArrow.getWidth() >> 1;
			g.drawImage(this.moreGameImages[this.curGame], x, y, Graphics.TOP
					| Graphics.LEFT);
			int leftX = x - 7;
			int rightX = x + this.moreGameImages[this.curGame].getWidth()
					- (arrowImageWidth - 7);
			int topY = y - 7;
			int bottomY = y + this.moreGameImages[this.curGame].getHeight()
					- (this.moreGameArrow.getHeight() - 7);
			g.setClip(leftX - bobOffset, topY - bobOffset, arrowImageWidth,
					this.moreGameArrow.getHeight());
			g.drawImage(this.moreGameArrow, leftX - bobOffset, topY - bobOffset,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(rightX + bobOffset, bottomY + bobOffset, arrowImageWidth,
					this.moreGameArrow.getHeight());
			g.drawImage(this.moreGameArrow, rightX - arrowImageWidth + bobOffset,
					bottomY + bobOffset, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 240, 299);

			TextLayout layout2;

			int h = 299 - (y + this.moreGameImages[this.curGame].getHeight() + 7);

			if (this.curGame != 3) {
				layout2 = new TextLayout(Texts.moreGameTexts[this.curGame],
						216, GameConfig.fontHeight, 10, GameConfig.systemFont, true);

			} else {
				layout2 = new TextLayout(
						Texts.moreGameTexts[this.curGame],
						216,
						GameConfig.fontHeight,
						10, GameConfig.systemFont, true);

			}
			// The text block is centred in the space between the picture bottom (plus 7) and the
			// soft-key row.
			int t = y + this.moreGameImages[this.curGame].getHeight() + 7
					+ (h - layout2.lines.length * GameConfig.fontHeight - buttonImage.getHeight()) / 2;

			layout2.setStyle((byte) 3, 10679285, 0, 0);
			layout2.paint(g, 12, t);

			// bobOffset bounces between 0 and 3, moving the two corner arrows outward and back.
			if (bobUp) {
				if (bobOffset < 3) {
					bobOffset++;
				} else {
					bobUp = false;
				}
			} else {
				if (bobOffset > 0) {
					bobOffset--;
				} else {
					bobUp = true;
				}
			}

			drawSoftKeys(g, null, "");
			break;
		}
		case 1:
			switch (this.slideDir) {
			case 0:

				g.drawImage(this.moreGameImages[this.nextGame], x2 + 150
						- this.slideOffset, y2 + 150 - this.slideOffset,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.moreGameImages[this.curGame], x - this.slideOffset,
						y - this.slideOffset, Graphics.TOP | Graphics.LEFT);
				break;
			case 1:

				g.drawImage(this.moreGameImages[this.nextGame], x2 - 150
						+ this.slideOffset, y2 - 150 + this.slideOffset,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.moreGameImages[this.curGame], x + this.slideOffset,
						y + this.slideOffset, Graphics.TOP | Graphics.LEFT);
				break;

			}
			if (this.slideOffset < 150) {
				if (this.slideOffset + 5 <= 150) {
					this.slideOffset += 5;
				} else {
					this.slideOffset = 150;
				}
			} else {
				this.slideState = 0;
				this.curGame = this.nextGame;
			}

			break;
		}
	}

	/**
	 * Loads the four more-games pictures and their arrow and resets the slide.
	 */
	private void loadMoreGames() throws Exception {
		this.moreGameImages = new Image[4];
		for (int i = 0; i < 4; i++) {
			this.moreGameImages[i] = Image.createImage("/res/moreGame" + i
					+ ".png");
		}

		this.moreGameArrow = Image.createImage("/res/moreGame_arrow.png");

		this.curGame = 0;
		this.nextGame = 0;
		this.slideState = 0;
		this.slideOffset = 0;
	}

	private void clearMoreGames() {
		if (this.moreGameImages != null) {
			for (int i = 0; i < this.moreGameImages.length; i++) {
				this.moreGameImages[i] = null;
			}
		}
		this.moreGameImages = null;

		this.moreGameArrow = null;

		System.gc();
		Thread.yield();
	}

	/**
	 * Only acts while no slide is running. Back and forward wrap around the four pictures, and
	 * Fire opens the property URL only on the last picture.
	 */
	private void handleMoreGamesKey(int action) {
		if (this.slideState == 0) {
			if (action == Canvas.LEFT || action == Canvas.UP || action == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM4) {
				if (this.curGame > 0) {
					this.nextGame = this.curGame - 1;
				} else {
					this.nextGame = 3;
				}
				this.slideDir = 0;
				this.slideOffset = 0;
				this.slideState = 1;
			} else if (action == Canvas.RIGHT || action == Canvas.DOWN || action == Canvas.KEY_NUM6 || action == Canvas.KEY_NUM8) {

				if (this.curGame < 3) {
					this.nextGame = this.curGame + 1;
				} else {
					this.nextGame = 0;
				}
				this.slideDir = 1;
				this.slideOffset = 0;
				this.slideState = 1;
			} else if (action == Canvas.FIRE || action == Canvas.KEY_NUM5) {
				if (this.curGame == 3 && moreGameUrl != null) {
					try {
						Main.main.platformRequest(moreGameUrl);
					} catch (ConnectionNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The more-games item appears only when the application property is present and is neither "0"
	 * nor empty; any failure disables it.
	 */
	private void readUrlProperty() {
		try {

			if (Main.main != null) {
				moreGameUrl = Main.main.getAppProperty("URL_ECAP_GMG");
			}
			if (moreGameUrl != null) {
				if (moreGameUrl.equals("0")) {
					this.moreGamesEnabled = false;
				} else if (moreGameUrl.equals("")) {
					this.moreGamesEnabled = false;
				} else {
					this.moreGamesEnabled = true;
				}
			} else {
				this.moreGamesEnabled = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.moreGamesEnabled = false;
		}

	}

	/**
	 * Story popup layout, paged by 201 divided by the font height lines.
	 */
	private void showPopup(String txt) {
		int len = font.height;
		this.popupView = new TextLayout(txt, 192,
				len, 201 / len, GameConfig.systemFont, true);

		this.popupView.setStyle((byte) 3, 10679285, 997176, 0);

	}

	/**
	 * High scores: listMode 0 is a scrolling list of score levels with the finger cursor; listMode
	 * 1 shows the chosen level with its three record names and step counts, the counts
	 * right-aligned at x 200.
	 */
	private void drawHighScores(Graphics g) {
		int listY = (299 - GameConfig.listRows
				* (GameConfig.fontHeight + rowSpacing)) / 2;
		g.setClip(0, 0, 240, 299);
		drawBackground(g, 0, 0, "High Scores", true, (byte) 0);
		int hArrow;
		if (this.arrowImage == null) {
			try {
				this.arrowImage = Image.createImage("/res/chooseLevelArrow.png");
			} catch (IOException ioException) {
			}
		}
		hArrow = this.arrowImage.getWidth();
		int vArrow = this.arrowImage.getHeight() >> 1;
		int hArrowX = (240 - hArrow) / 2;
		int size = 0;
		switch (listMode) {
		case 0: {
			if (this.selRow + this.scrollTop > 0) {
				g.setClip(hArrowX, listY - 10, hArrow, vArrow);
				g.drawImage(this.arrowImage, hArrowX, listY - 10,
						Graphics.TOP | Graphics.LEFT);
			}
			if (this.selRow + this.scrollTop < Texts.scoreLevelNames.length - 1) {
				g.setClip(hArrowX, listY
						+ (rowSpacing + GameConfig.fontHeight) * GameConfig.listRows + 1, hArrow, vArrow);
				g.drawImage(this.arrowImage, hArrowX, listY
						+ (rowSpacing + GameConfig.fontHeight) * GameConfig.listRows + 1 - vArrow,
						Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, 240, 299);
			g.setColor(16777215);

			this.cursorDone = this.drawChooseFinger(g, 60, listY + this.selRow
					* (rowSpacing + GameConfig.fontHeight) - 2);

			int level;

			// The list shows at most listRows entries, or fewer when there are fewer score levels.
			size = GameConfig.listRows;
			if (size > Texts.scoreLevelNames.length)
				size = Texts.scoreLevelNames.length;

			for (int i = 0; i < size; i++) {
				level = i + this.scrollTop;

				String displayStr = Texts.scoreLevelNames[level];
				if (level == this.selRow + this.scrollTop) {
					drawText(g, displayStr, 12, listY + i * (rowSpacing + GameConfig.fontHeight), (byte) 0, new int[] { 10679285, 10679285 }, 216, 10, true);
				} else {
					drawText(g, displayStr, 12, listY + i * (rowSpacing + GameConfig.fontHeight), (byte) 2, new int[] { 997176, 9276813 }, 216, 10, true);
				}
			}
			drawSoftKeys(g, "", "");
			return;
		}
		case 1: {
			int halfLine = GameConfig.fontHeight >> 1;
			int y = (299 - 4 * (GameConfig.fontHeight + halfLine)) / 2;
			int level = selRow + scrollTop;
			int rowY = y + drawText(g, Texts.scoreLevelNames[level], 12, y, (byte) 2,
					new int[] { 10679285, 997176 }, 216, 10, true) * (GameConfig.fontHeight + halfLine);
			for (int i = 0; i < stepsRecord[level].length; i++) {
				drawTextShadow(g, (i + 1) + "." + recordNames[level][i], 40, rowY,
						10679285, 10679285, false, 160, 10, GameConfig.systemFont, 0, true);
				String steps = stepsRecord[level][i] + " " + "Steps";
				int stepsW = font.stringWidth(steps.toCharArray());
				drawTextShadow(g, steps, 200 - stepsW, rowY,
						10679285, 10679285, false, 160, 10, GameConfig.systemFont, 0, true);
				rowY += GameConfig.fontHeight + halfLine;
			}
			drawSoftKeys(g, null, "");
			break;
		}
		default:
			break;
		}
	}

	/**
	 * List mode: Up and Down move the row and then scroll, and Fire or soft key 22 opens the
	 * records. Back (21) leaves the page from the list, or returns from the records to the list.
	 */
	private void handleHighScoreKey(int keyCode, int action) {

		this.slideX = 0;
		int size = GameConfig.listRows;
		if (size > Texts.scoreLevelNames.length) {
			size = Texts.scoreLevelNames.length;
		}

		switch (this.listMode) {
		case 0:
			switch (action) {
			case Canvas.UP:

				if (this.selRow > 0) {
					this.selRow--;
				} else if (this.selRow <= 0 && this.scrollTop > 0) {
					this.scrollTop--;
				}
				break;
			case Canvas.DOWN:

				if (this.selRow < size - 1) {
					this.selRow++;
				} else if (this.selRow + this.scrollTop < Texts.scoreLevelNames.length - 1) {
					this.scrollTop++;
				}
				break;
			case Canvas.FIRE:
				this.listMode = 1;
				break;
			}

			if (keyCode == 21) {
				state = (this.fromGame ? (byte) 2 : (byte) 3);
			}
			if (keyCode == 22) {
				this.listMode = 1;
				return;
			}
			break;
		case 1:
			if (keyCode == 21) {
				listMode = 0;
			}
			break;
		}
	}

	/**
	 * Name entry panel, 120 pixels wide and centred. Characters are 14 pixels apart, with arrows
	 * above and below the edited one. For a 3-letter name, regionX = (120 - 42) / 2 + 67 = 106.
	 */
	private void drawNameEntry(Graphics g) {
		int fontSize = font.height;
		TextLayout layoutLen = new TextLayout("Please enter your name :",
				108, fontSize, 10, GameConfig.systemFont,
				true);
		int zoneH = 12 + layoutLen.lines.length * fontSize + 18 + fontSize + 10;

		int zoneY = (299 - zoneH) / 2;

		drawPanel(g, 60, zoneY, 120, zoneH);

		drawText(g, "Please enter your name :", 66, zoneY + 6,
				(byte) 2, new int[] { 10679285, 997176 }, 108, 10, true);

		int yOffset = zoneY + (layoutLen.lines.length * fontSize + 5 + 9);

		int charW = 7;

		int maxLength = this.nameBuffer.length();

		int regionX = (120 - maxLength * charW * 2) / 2 + 60 + 7;

		drawArrow(g, regionX + this.nameCursor * charW * 2 - 2, yOffset, 2);

		yOffset += 9;

		for (int i = 0; i < maxLength; i++) {
			drawTextShadow(g, String.valueOf(this.nameBuffer.charAt(i)), regionX + i * charW * 2,
					yOffset, 10679285,
					997176, true, 120, 10, GameConfig.systemFont, 0, true);
		}

		this.drawArrow(g, regionX + this.nameCursor * charW * 2 - 2, yOffset + fontSize, 1);

		drawSoftKeys(g, "", "");

	}

	/**
	 * Up and Down step through the charset with wraparound and write the new character at the
	 * cursor. Left and Right move the cursor with wraparound, then set charIndex to the position
	 * of the character now under it, so the next Up or Down continues from that character.
	 */
	private void handleNameKey(int keyCode, int action) {
		int nameLength = nameBuffer.length();
		switch (action) {

		case Canvas.UP:

			if (this.charIndex > 0) {
				this.charIndex--;
			} else {
				this.charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? "
						.length() - 1;
			}
			nameBuffer
					.setCharAt(
							nameCursor,
							"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? "
									.charAt(charIndex));
			break;
		case Canvas.DOWN:

			if (this.charIndex < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? "
					.length() - 1) {
				this.charIndex++;
			} else {
				this.charIndex = 0;
			}
			nameBuffer.setCharAt(nameCursor,
					"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? "
							.charAt(charIndex));
			break;
		case Canvas.RIGHT:

			if (this.nameCursor < nameLength - 1) {
				this.nameCursor++;
			} else {
				this.nameCursor = 0;
			}
			this.cursorChar = nameBuffer.charAt(nameCursor);
			for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? "
					.length(); ++i) {
				if (this.cursorChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? "
						.charAt(i)) {
					this.charIndex = i;
					break;
				}
			}
			break;
		case Canvas.LEFT:

			if (this.nameCursor == 0) {
				this.nameCursor = nameLength - 1;
			} else {
				this.nameCursor--;
			}
			this.cursorChar = nameBuffer.charAt(nameCursor);
			for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? "
					.length(); ++i) {
				if (this.cursorChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? "
						.charAt(i)) {
					this.charIndex = i;
					break;
				}
			}
			break;

		}

		// Soft key 22 saves the name and loads the current unlocked round in classic mode.
		// startLoading only switches to the loading screen; the round itself is loaded later in
		// updateLoading, which reads gameType.
		if (keyCode == 22) {
			this.playerName = nameBuffer.toString();
			saveName();

			log("this.playerName=" + this.playerName);

			this.currentLevel = this.unlockedRound;

			try {
				startLoading((byte) 2);
			} catch (Exception exception) {
			}

			this.gameType = 0;
		}

	}

	/**
	 * Back to three copies of the first charset character, with the cursor and charIndex at 0.
	 */
	private void resetName() {
		nameBuffer = new StringBuffer(
				"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? "
						.substring(0, 1)
						+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? "
								.substring(0, 1)
						+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? "
								.substring(0, 1));
		nameCursor = 0;
		charIndex = 0;
	}

	/**
	 * Store errors are ignored, so the name may simply not be saved.
	 */
	private void saveName() {
		SaveStore rsmgr = new SaveStore();

		try {
			rsmgr.open("playerName");
			rsmgr.put("player", this.playerName);
			rsmgr.close();
		}

		catch (RecordStoreNotFoundException rnfne) {
			return;
		} catch (RecordStoreFullException rsfe) {
			return;
		} catch (RecordStoreException rsee) {
			return;
		}
	}

	/**
	 * On first run no name is stored, so the current buffer is saved as the name.
	 */
	private void loadName() {
		SaveStore rsmgr = new SaveStore();

		try {
			rsmgr.open("playerName");
			this.playerName = SaveStore.getString("player");
			rsmgr.close();

			if (this.playerName == null) {
				this.playerName = nameBuffer.toString();
				saveName();
			}

			log("this.playerName=" + this.playerName);
		}

		catch (RecordStoreNotFoundException rnfne) {
			return;
		} catch (RecordStoreFullException rsfe) {
			return;
		} catch (RecordStoreException rsee) {
			return;
		}
	}

	/**
	 * Death-mode version of computeScroll, using deathModePlan as the unlock limit.
	 */
	private void computeScrollPlan() {
		this.selOffset = (this.deathModePlan > this.visibleRows ? this.visibleRows
				: this.deathModePlan);
		this.selTop = ((byte) (this.deathModePlan - this.selOffset));
	}

	/**
	 * Round 11 loads four pictures and round 16 one; showActive makes onLoadComplete start the
	 * show instead of the round title.
	 */
	private void loadShowImages() {

		if (this.deathLevel == 11) {
			this.showImages = new Image[4];
			for (int i = 0; i < this.showImages.length; i++) {
				try {
					this.showImages[i] = Image.createImage("/res/show" + i
							+ ".png");
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		} else {
			this.showImages = new Image[1];
			for (int i = 0; i < this.showImages.length; i++) {
				try {
					this.showImages[i] = Image.createImage("/res/show4.png");
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}
		this.showActive = true;
		this.showFrame = 0;

	}

	private void clearShowImages() {
		this.showImages = null;
		this.showActive = false;
		System.gc();
		Thread.yield();
	}

	/**
	 * When the show ends, onRoundCleared() clears the round.
	 */
	private void drawShow(Graphics g) {

		if (this.showImages != null) {
			g.setClip(0, 0, 240, 299);
			g.setColor(0);
			g.fillRect(0, 0, 240, 299);
			int imgW = 0, imgH = 0;
			if (deathLevel == 11) {
				imgW = this.showImages[this.showFrame].getWidth();
				imgH = this.showImages[this.showFrame].getHeight();
				g.drawImage(this.showImages[this.showFrame], (240 - imgW) / 2, (299 - imgH) / 2, Graphics.TOP | Graphics.LEFT);
			} else {
				imgW = this.showImages[0].getWidth();
				imgH = this.showImages[0].getHeight();
				g.drawImage(this.showImages[0], (240 - imgW) / 2, (299 - imgH) / 2, Graphics.TOP | Graphics.LEFT);
			}
			// Round 16 shows its one picture for 8 seconds. Frame changes test strict ranges, so
			// at exactly 5000, 10000 or 15000 ms the old frame stays for one more paint.
			long time = System.currentTimeMillis() - this.showStart;
			// round 11 shows four pictures for five seconds each
			if (deathLevel == 11) {
				if (time > 20000) {
					onRoundCleared();
				} else if (time > 5000 && time < 10000) {
					this.showFrame = 1;

				} else if (time > 10000 && time < 15000) {
					this.showFrame = 2;

				} else if (time > 15000 && time < 20000) {
					this.showFrame = 3;
				}
			} else {
				if (time > 8000) {
					this.onRoundCleared();
				}

			}
		}
	}

}
