import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The round: an isometric map of tiles, its actors and its events. The canvas loads it, draws it
 * with paintBackground() and paintForeground(), and hands the hero's keys on; the stage calls the
 * canvas back when the round is cleared or failed, and for messages, popups and talks.
 */
public final class Stage {
	static final int VOID = 0, FLOOR = 1, WALL = 2, DOOR = 3, KEY = 4, BOMB = 5, EXIT_CELL = 6;
	static final int TIP = 0, POPUP = 1, TALK = 2, EXIT = 3;
	/** Tiles a guard sees ahead of him. */
	static final int SIGHT = 3;
	/** Sounds, by index in the canvas' list. */
	private static final int KILL_SOUND = 2, BOMB_SOUND = 3, KNOCK_SOUND = 4, TIP_SOUND = 5, OPEN_SOUND = 7,
			ALARM_SOUND = 8;

	/** The round's events: type, column, row; the text of tips and popups; the frames of talks. */
	private static int[][] events = new int[0][];
	private static String[] eventTexts;
	private static Vector[] eventFrames;

	/** Speaker pictures by portrait number. */
	public Image[] portraits = new Image[22];

	private final GameCanvas canvas;
	private Image tiles;
	private Image actorImage;
	private int actorW, actorH;

	private byte[][] map;
	private int mapW, mapH;
	private Hero[] actors = new Hero[0];
	private int viewX, viewY;

	private boolean bombPlanted;
	private int bombCol, bombRow;
	/** Paints left until the blast kills, or until the alarm ends the round. */
	private int blastTimer, alarmTimer;

	public Stage(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/** Map pixels of a tile's centre: a tile is a 32 x 16 diamond. */
	static int tileX(int col, int row) {
		return (col - row) * 16;
	}

	static int tileY(int col, int row) {
		return (col + row) * 8 + 8;
	}

	/** UP goes up-left, RIGHT up-right, LEFT down-left, DOWN down-right. */
	static int stepCol(int action) {
		return action == Canvas.UP ? -1 : action == Canvas.DOWN ? 1 : 0;
	}

	static int stepRow(int action) {
		return action == Canvas.RIGHT ? -1 : action == Canvas.LEFT ? 1 : 0;
	}

	private DataInputStream resource(String path) {
		return new DataInputStream(this.getClass().getResourceAsStream(path));
	}

	private static Image readImage(DataInputStream dis) throws IOException {
		byte[] png = new byte[dis.readInt()];
		dis.readFully(png);
		return Image.createImage(png, 0, png.length);
	}

	/**
	 * The shared art: the menu background, the tile cells (by tile code), the actor cells (by
	 * kind) with their size, then numbered portraits.
	 */
	public void load(GameCanvas canvas, String path) throws IOException {
		DataInputStream dis = this.resource(path);
		canvas.background = readImage(dis);
		this.tiles = readImage(dis);
		this.actorW = dis.readUnsignedByte();
		this.actorH = dis.readUnsignedByte();
		this.actorImage = readImage(dis);
		for (int n = dis.readUnsignedByte(); n > 0; n--) {
			this.portraits[dis.readUnsignedByte()] = readImage(dis);
		}
		dis.close();
	}

	/** Drops the round. */
	public void reset() {
		this.map = null;
		this.actors = new Hero[0];
		events = new int[0][];
		this.bombPlanted = false;
		this.blastTimer = 0;
		this.alarmTimer = 0;
	}

	/** Map index of the pack: width, height, then a tile code a tile, row by row. */
	public void loadMap(String pak, int index) throws IOException {
		DataInputStream dis = this.resource(pak);
		for (int i = 0; i <= index; i++) {
			this.mapW = dis.readUnsignedByte();
			this.mapH = dis.readUnsignedByte();
			this.map = new byte[this.mapH][this.mapW];
			for (int r = 0; r < this.mapH; r++) {
				dis.readFully(this.map[r]);
			}
		}
		dis.close();
	}

	/** Centres the view on map pixel x, y, kept inside the map. */
	public void setView(int x, int y) {
		this.viewX = clampView(x - 120, -this.mapH * 16, this.mapW * 16, 240);
		this.viewY = clampView(y - 149, 0, (this.mapW + this.mapH) * 8, 299);
	}

	private static int clampView(int v, int min, int max, int size) {
		if (max - min <= size) {
			return (min + max - size) / 2;
		}
		return Math.max(min, Math.min(max - size, v));
	}

	/**
	 * The actors of round index: a count, then kind, column, row, facing and portrait of each;
	 * the first is the player, whom the canvas gets as its hero. The art is read once by load(),
	 * so reload changes nothing.
	 */
	public void loadSprites(String pak, boolean reload, int index) throws IOException {
		DataInputStream dis = this.resource(pak);
		for (int i = 0; i <= index; i++) {
			this.actors = new Hero[dis.readUnsignedByte()];
			for (int a = 0; a < this.actors.length; a++) {
				this.actors[a] = new Hero(this, dis.readByte(), dis.readByte(), dis.readByte(), dis.readByte(),
						dis.readByte());
			}
		}
		dis.close();
		this.canvas.hero = this.actors[0];
	}

	/**
	 * Reads the events of round index; each round starts with the length of its data, so the
	 * rounds before are skipped whole. The stream is left at the round's playback data.
	 */
	public static void readEvents(DataInputStream dis, byte index) throws IOException {
		for (int i = 0; i < index; i++) {
			dis.readFully(new byte[dis.readInt()]);
		}
		dis.readInt();
		int n = dis.readUnsignedByte();
		events = new int[n][];
		eventTexts = new String[n];
		eventFrames = new Vector[n];
		for (int i = 0; i < n; i++) {
			events[i] = new int[] { dis.readByte(), dis.readByte(), dis.readByte() };
			if (events[i][0] == TIP || events[i][0] == POPUP) {
				eventTexts[i] = dis.readUTF();
			} else if (events[i][0] == TALK) {
				eventFrames[i] = Playback.readFrames(dis);
			}
		}
	}

	/** Actor n (1 and on are the guards), null past the end. */
	public Hero getActor(byte n) {
		return n < this.actors.length ? this.actors[n] : null;
	}

	public Hero getPlayer(byte n) {
		return this.actors[n];
	}

	private int tileAt(int col, int row) {
		if (row < 0 || col < 0 || row >= this.mapH || col >= this.mapW) {
			return VOID;
		}
		return this.map[row][col];
	}

	/** Tiles that one walks on and sees across. */
	private boolean open(int col, int row) {
		int t = this.tileAt(col, row);
		return t == FLOOR || t == KEY || t == BOMB;
	}

	private int eventAt(int col, int row) {
		for (int i = 0; i < events.length; i++) {
			if (events[i][0] >= 0 && events[i][1] == col && events[i][2] == row) {
				return i;
			}
		}
		return -1;
	}

	private Hero guardAt(int col, int row) {
		for (int i = 1; i < this.actors.length; i++) {
			Hero guard = this.actors[i];
			if (guard.alive && guard.col == col && guard.row == row) {
				return guard;
			}
		}
		return null;
	}

	private void sound(int index) {
		this.canvas.music.play(index, 1);
	}

	/** Death rounds count steps down, except 3, 7, 11 and 16. */
	private boolean stepLimited() {
		byte level = this.canvas.deathLevel;
		return this.canvas.gameType == 1 && level != 3 && level != 7 && level != 11 && level != 16;
	}

	/**
	 * The hero steps one tile: walls stop him, a locked door takes a key, and each guard takes the
	 * next step of his patrol unless the tile ahead is blocked or the hero's.
	 */
	void heroStep(int action) {
		Hero hero = this.actors[0];
		if (this.alarmTimer > 0) {
			return;
		}
		int col = hero.col + stepCol(action), row = hero.row + stepRow(action);
		int tile = this.tileAt(col, row);
		if (tile == DOOR && hero.keys > 0) {
			hero.keys--;
			this.map[row][col] = FLOOR;
			this.sound(OPEN_SOUND);
		} else if (tile == DOOR || !this.open(col, row)) {
			this.sound(KNOCK_SOUND);
			if (tile == DOOR) {
				this.canvas.showMessage("The door is locked.");
			}
			hero.heldAction = 0;
			return;
		}
		int fromCol = hero.col, fromRow = hero.row;
		hero.moveTo(col, row);
		if (this.canvas.gameType == 0 && this.canvas.stepsUsed != -1) {
			this.canvas.stepsUsed++;
		} else if (this.stepLimited()) {
			this.canvas.stepCount--;
		}
		for (int i = 1; i < this.actors.length; i++) {
			Hero guard = this.actors[i];
			int way = guard.nextRouteStep();
			if (!guard.alive || way == 0) {
				continue;
			}
			guard.facing = way;
			int c = guard.col + stepCol(way), r = guard.row + stepRow(way);
			if (this.open(c, r) && this.guardAt(c, r) == null && !(c == col && r == row)
					&& !(c == fromCol && r == fromRow)) {
				guard.moveTo(c, r);
			}
		}
	}

	/** Whether a guard stands on the hero's tile or sees him along the way he faces. */
	boolean isSeen(Hero hero) {
		for (int i = 1; i < this.actors.length; i++) {
			Hero guard = this.actors[i];
			if (!guard.alive) {
				continue;
			}
			int c = guard.col, r = guard.row;
			for (int d = 0; d <= SIGHT; d++) {
				if (d > 0 && !this.open(c, r)) {
					break;
				}
				if (c == hero.col && r == hero.row) {
					return true;
				}
				c += stepCol(guard.facing);
				r += stepRow(guard.facing);
			}
		}
		return false;
	}

	/** The hero has reached his tile: pick up, get caught, leave, or meet the tile's event. */
	private void arrive(Hero hero) {
		int tile = this.map[hero.row][hero.col];
		if (tile == KEY || tile == BOMB) {
			this.map[hero.row][hero.col] = FLOOR;
			if (tile == KEY) {
				hero.keys++;
				this.canvas.showMessage("You found a key.");
			} else {
				hero.bombs++;
				this.canvas.showMessage("You found a bomb.");
			}
		}
		if (this.isSeen(hero)) {
			hero.heldAction = 0;
			this.alarmTimer = 10;
			this.sound(ALARM_SOUND);
			return;
		}
		int e = this.eventAt(hero.col, hero.row);
		int type = e < 0 ? -1 : events[e][0];
		if (type == EXIT) {
			this.canvas.onRoundCleared();
		} else if (this.stepLimited() && this.canvas.stepCount <= 0) {
			this.canvas.onFail();
		} else if (type == TIP) {
			this.sound(TIP_SOUND);
		} else if (type == POPUP || type == TALK) {
			events[e][0] = -1;
			hero.heldAction = 0;
			if (type == POPUP) {
				this.canvas.popupText = eventTexts[e];
				GameCanvas.state = 15;
			} else {
				this.canvas.loadRecording(eventFrames[e]);
			}
		}
	}

	/** Plants the hero's bomb where he stands, or sets off the one planted. */
	void useBomb() {
		Hero hero = this.actors[0];
		if (this.alarmTimer > 0 || this.blastTimer > 0) {
			return;
		}
		if (this.bombPlanted) {
			this.bombPlanted = false;
			this.blastTimer = 6;
			this.sound(BOMB_SOUND);
		} else if (hero.bombs > 0 && !hero.moving) {
			hero.bombs--;
			this.bombPlanted = true;
			this.bombCol = hero.col;
			this.bombRow = hero.row;
		}
	}

	/** The guards on the bomb's tile and the eight around it die. */
	private void blast() {
		boolean killed = false;
		for (int i = 1; i < this.actors.length; i++) {
			Hero guard = this.actors[i];
			if (guard.alive && Math.abs(guard.col - this.bombCol) <= 1 && Math.abs(guard.row - this.bombRow) <= 1) {
				guard.alive = false;
				killed = true;
			}
		}
		if (killed) {
			this.sound(KILL_SOUND);
		}
	}

	/** One paint of play: glides, the blast, the alarm, and the walk on while a key is held. */
	private void tick() {
		Hero hero = this.actors[0];
		if (this.alarmTimer > 0) {
			if (--this.alarmTimer == 0) {
				this.canvas.onFail();
			}
			return;
		}
		if (this.blastTimer > 0 && --this.blastTimer == 0) {
			this.blast();
		}
		boolean arrived = false;
		for (int i = 0; i < this.actors.length; i++) {
			arrived |= this.actors[i].update() && i == 0;
		}
		if (arrived) {
			this.arrive(hero);
		}
		if (!hero.moving && hero.heldAction != 0 && GameCanvas.state == 2 && GameCanvas.mode == 2) {
			this.heroStep(hero.heldAction);
		}
		this.setView(hero.posX, hero.posY);
	}

	private void drawCell(Graphics g, Image image, int cell, int w, int h, int x, int y, int anchor) {
		g.drawRegion(image, cell * w, 0, w, h, Sprite.TRANS_NONE, x, y, anchor);
	}

	/** The map, the planted bomb and the actors; play moves on one paint here. */
	public void paintBackground(Graphics g) {
		if (GameCanvas.state == 2 && GameCanvas.mode == 2 && !GameCanvas.paused && this.map != null) {
			this.tick();
		}
		g.setClip(0, 0, 240, 299);
		g.setColor(0);
		g.fillRect(0, 0, 240, 299);
		if (this.map == null) {
			return;
		}
		for (int r = 0; r < this.mapH; r++) {
			for (int c = 0; c < this.mapW; c++) {
				int x = tileX(c, r) - this.viewX, y = tileY(c, r) - this.viewY;
				int tile = this.map[r][c];
				if (tile != VOID) {
					this.drawCell(g, this.tiles, tile, 32, 16, x, y, Graphics.VCENTER | Graphics.HCENTER);
				}
				int e = this.eventAt(c, r);
				if (e >= 0 && events[e][0] == EXIT) {
					this.drawCell(g, this.tiles, EXIT_CELL, 32, 16, x, y, Graphics.VCENTER | Graphics.HCENTER);
				} else if (e >= 0 && events[e][0] == TIP) {
					g.drawImage(GameCanvas.tipImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}
		if (this.bombPlanted || this.blastTimer > 0) {
			int x = tileX(this.bombCol, this.bombRow) - this.viewX, y = tileY(this.bombCol, this.bombRow) - this.viewY;
			if (this.blastTimer > 0) {
				g.setColor(0xffa020);
				g.fillArc(x - 48, y - 24, 96, 48, 0, 360);
			} else {
				this.drawCell(g, this.tiles, BOMB, 32, 16, x, y, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		// the actors nearer the bottom of the screen are drawn last
		Hero[] order = new Hero[this.actors.length];
		for (int i = 0; i < order.length; i++) {
			int j = i;
			for (; j > 0 && order[j - 1].posY > this.actors[i].posY; j--) {
				order[j] = order[j - 1];
			}
			order[j] = this.actors[i];
		}
		for (int i = 0; i < order.length; i++) {
			Hero actor = order[i];
			if (actor.alive) {
				int x = actor.posX - this.viewX, y = actor.posY - this.viewY;
				g.drawImage(GameCanvas.shadowImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
				this.drawCell(g, this.actorImage, actor.kind, this.actorW, this.actorH, x, y + 2,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}

	/** The map overlay while the Map setting is on, and the tip of the tile the hero stands on. */
	public void paintForeground(Graphics g) {
		if (this.map == null) {
			return;
		}
		if (GameConfig.showMap) {
			int x0 = 236 - (this.mapW + this.mapH) * 2, y0 = 4;
			g.setColor(0);
			g.fillRect(x0 - 2, y0 - 2, (this.mapW + this.mapH) * 2 + 4, this.mapW + this.mapH + 4);
			for (int r = 0; r < this.mapH; r++) {
				for (int c = 0; c < this.mapW; c++) {
					int tile = this.map[r][c];
					int color = tile == VOID ? -1 : tile == WALL || tile == DOOR ? 0x707070 : 0x2f5f8f;
					int e = this.eventAt(c, r);
					if (e >= 0 && events[e][0] == EXIT) {
						color = 0x30d030;
					}
					Hero actor = c == this.actors[0].col && r == this.actors[0].row ? this.actors[0] : this.guardAt(c, r);
					if (actor != null) {
						color = actor.kind == 0 ? 0xffffff : 0xff3030;
					}
					if (color >= 0) {
						g.setColor(color);
						g.fillRect(x0 + (c - r + this.mapH - 1) * 2, y0 + c + r, 4, 2);
					}
				}
			}
		}
		Hero hero = this.actors[0];
		int e = this.eventAt(hero.col, hero.row);
		if (!hero.moving && e >= 0 && events[e][0] == TIP) {
			this.canvas.drawTip(g, eventTexts[e]);
		}
	}
}
