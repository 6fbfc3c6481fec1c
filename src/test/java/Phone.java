import java.io.File;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: runs the game's MIDlet in MicroEmulator's headless device with the project's
 * device profile and a JAD, and presses the device's buttons as a player does.
 */
final class Phone {
	/** The canvas of the game started last. */
	private static GameCanvas shown;

	/** Record stores live in files under user.home, which the build points into target/. */
	static void start(String jad) {
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--device", "game/device.xml",
				"--propertiesjad", jad, "Main" });
	}

	static void start() {
		start("target/game.jad");
	}

	/** A new start with no saved data. */
	static void startClean() {
		deleteTree(new File(System.getProperty("user.home")));
		start();
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteTree(children[i]);
		}
		f.delete();
	}

	/**
	 * Closes the game as a phone does when its MIDlet ends: the canvas loop stops, and the
	 * settings in memory are back at their first values for the next start.
	 */
	static void close() throws Exception {
		if (shown == null) {
			return;
		}
		if (MIDletBridge.getMIDletContext(Main.main) != null) {
			Main.main.destroyApp(true);
		}
		Field running = GameCanvas.class.getDeclaredField("running");
		running.setAccessible(true);
		running.setBoolean(shown, false);
		shown = null;
		Thread.sleep(200);
		Main.main = null;
		GameCanvas.altControls = true;
		GameConfig.showMap = true;
		MusicPlayer.muted = false;
	}

	static GameCanvas canvas() {
		return (GameCanvas) Display.getDisplay(Main.main).getCurrent();
	}

	/** Whether the canvas' paint draws a pixel of that colour (0xRRGGBB). */
	static boolean shows(int rgb) {
		Image screen = Image.createImage(240, 299);
		canvas().paint(screen.getGraphics());
		int[] pixels = new int[240 * 299];
		screen.getRGB(pixels, 0, 240, 0, 0, 240, 299);
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xffffff) == rgb) {
				return true;
			}
		}
		return false;
	}

	/** Presses and releases the device button of that name (UP, SELECT, SOFT1, 5, ...). */
	static void press(String name) throws InterruptedException {
		hold(name);
		release(name);
	}

	static void hold(String name) throws InterruptedException {
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(name), '\0');
		Thread.sleep(80);
	}

	static void release(String name) throws InterruptedException {
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(name), '\0');
		Thread.sleep(80);
	}

	private static J2SEButton button(String name) {
		for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
			J2SEButton b = (J2SEButton) e.nextElement();
			if (b.getName().equals(name)) {
				return b;
			}
		}
		throw new IllegalArgumentException(name);
	}

	/**
	 * Presses in a list whose finger cursor takes keys only once it has settled (round select,
	 * pause menu): a few paints first, so that the cursor's flag is the one of the list shown.
	 */
	static void pressSettled(String name) throws InterruptedException {
		GameCanvas canvas = canvas();
		Thread.sleep(200);
		waitFor(() -> canvas.cursorDone);
		press(name);
		Thread.sleep(100);
		waitFor(() -> canvas.cursorDone);
	}

	/** Waits up to 30 seconds for the condition; false if it never holds. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	static boolean waitForState(int state) throws InterruptedException {
		return waitFor(() -> GameCanvas.state == state);
	}

	/** Until the game's canvas shows its logo. */
	static void waitForLogo() throws InterruptedException {
		waitFor(() -> Main.main != null && canvas() != null && GameCanvas.state == 0);
		shown = canvas();
	}

	/** From the start to the main menu: skip the logo, sound off at the prompt, past the title. */
	static void toMainMenu() throws InterruptedException {
		waitForLogo();
		press("SELECT");
		if (!waitForState(-1)) {
			throw new AssertionError("no sound prompt, state " + GameCanvas.state);
		}
		press("SOFT1");
		waitForState(13);
		press("SELECT");
		waitForState(3);
	}

	/** Closes the game and starts it again, to the main menu. */
	static void restart() throws Exception {
		close();
		start();
		toMainMenu();
	}

	/**
	 * A new start whose saves hold the rounds unlocked, stored with the game's own save code,
	 * then read by a restart; ends at the main menu.
	 */
	static void startWithProgress(int classic, int death) throws Exception {
		startClean();
		toMainMenu();
		SaveStore store = new SaveStore();
		store.open("rms");
		store.put("plan", "" + classic);
		store.put("deathModePlan", "" + death);
		store.close();
		restart();
	}

	/** Presses select until the screen of that state (a story popup, the credits) is left. */
	static void readThrough(int state) throws InterruptedException {
		for (int i = 0; GameCanvas.state == state && i < 400; i++) {
			press("SELECT");
		}
	}

	/**
	 * From a new main menu, round select of the mode (0 classic, 1 death) to the round's title,
	 * or its picture show.
	 */
	static void chooseRound(int gameType, int highestOpen, int round) throws InterruptedException {
		for (int i = 0; i <= gameType; i++) {
			press("DOWN");
		}
		press("SELECT");
		for (int i = round; i < highestOpen; i++) {
			pressSettled("UP");
		}
		pressSettled("SELECT");
		if (!waitFor(() -> GameCanvas.state == 4 || GameCanvas.state == 101)) {
			throw new AssertionError("no round title or picture show, state " + GameCanvas.state);
		}
	}

	/** Presses select through talk frames, each once its line is shown, until play goes on. */
	static void skipTalk() throws InterruptedException {
		waitFor(() -> GameCanvas.state == 2 && (GameCanvas.mode == 2 || GameCanvas.mode == 4));
		while (GameCanvas.state == 2 && GameCanvas.mode == 4) {
			waitFor(() -> canvas().playback.step == 28 || GameCanvas.mode != 4);
			if (GameCanvas.mode == 4) {
				press("SELECT");
			}
		}
	}

	/**
	 * From the round title into play: round 0's story popup is read, the intro slides away and
	 * its talk is read.
	 */
	static void startRound() throws InterruptedException {
		press("SELECT");
		readThrough(99);
		skipTalk();
	}

	/**
	 * Walks the actions (1 up-left, 5 up-right, 2 down-left, 6 down-right; '0' the bomb key) with
	 * the Mode1 keys 2, 6, 4 and 8, each step to its end.
	 */
	static void walk(String actions) throws InterruptedException {
		for (int i = 0; i < actions.length(); i++) {
			press(keyFor(actions.charAt(i)));
			waitFor(() -> !canvas().hero.moving);
		}
	}

	private static String keyFor(char action) {
		switch (action) {
		case '1':
			return "2";
		case '5':
			return "6";
		case '2':
			return "4";
		case '6':
			return "8";
		default:
			return "0";
		}
	}
}
