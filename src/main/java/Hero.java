import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

/**
 * An actor of the stage: the hero, whom the keys move, or a guard, who walks a patrol one tile
 * for each step of the hero. A step glides from tile to tile over four paints.
 */
public final class Hero {
	/** Tile centre in map pixels, moving with the glide. */
	public int posX, posY;
	/** A step is under way. */
	public boolean moving;
	public int bombs;
	public int keys;
	public int portraitIndex;

	/** 0 the hero, 1 a guard: the cell of the actor picture. */
	final int kind;
	int col, row;
	/**
	 * The way a guard faces, as an action: UP up-left, RIGHT up-right, LEFT down-left, DOWN
	 * down-right.
	 */
	int facing;
	boolean alive = true;
	/** The direction key held down, 0 for none. */
	int heldAction;

	private final Stage stage;
	private int glide;
	private byte[] route = new byte[0];
	private int routeStep;

	Hero(Stage stage, int kind, int col, int row, int facing, int portraitIndex) {
		this.stage = stage;
		this.kind = kind;
		this.col = col;
		this.row = row;
		this.facing = facing;
		this.portraitIndex = portraitIndex;
		this.posX = Stage.tileX(col, row);
		this.posY = Stage.tileY(col, row);
	}

	/** A guard's patrol: a count, then the direction of each step, repeated. */
	public void load(DataInputStream dis) throws IOException {
		this.route = new byte[dis.readUnsignedByte()];
		dis.readFully(this.route);
		this.routeStep = 0;
	}

	/** Control begins: no key is taken as held from before. */
	public void start() {
		this.heldAction = 0;
	}

	/** Key 0 plants a bomb and, pressed again, sets it off; a direction walks while held. */
	public void keyPressed(int keyCode, int action) {
		if (keyCode == Canvas.KEY_NUM0) {
			this.stage.useBomb();
		} else if (Stage.stepCol(action) != 0 || Stage.stepRow(action) != 0) {
			this.heldAction = action;
			if (!this.moving) {
				this.stage.heroStep(action);
			}
		}
	}

	/** Any release stops the walk. */
	public void keyReleased(int action) {
		this.heldAction = 0;
	}

	/** The guard's next patrol direction, 0 without a patrol. */
	int nextRouteStep() {
		if (this.route.length == 0) {
			return 0;
		}
		int action = this.route[this.routeStep];
		this.routeStep = (this.routeStep + 1) % this.route.length;
		return action;
	}

	void moveTo(int col, int row) {
		this.col = col;
		this.row = row;
		this.moving = true;
		this.glide = 4;
	}

	/** One paint of the glide; true on the paint that arrives. */
	boolean update() {
		if (!this.moving) {
			return false;
		}
		int x = Stage.tileX(this.col, this.row), y = Stage.tileY(this.col, this.row);
		this.glide--;
		this.posX = x + (this.posX - x) * this.glide / (this.glide + 1);
		this.posY = y + (this.posY - y) * this.glide / (this.glide + 1);
		this.moving = this.glide > 0;
		return !this.moving;
	}
}
