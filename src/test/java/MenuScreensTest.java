/*
 * Drives the screens outside a round in the emulator, each test from a new start: the path from
 * logo to sound prompt to title to menu, menu wrap-around and the exit confirmation, help and
 * about paging, settings and the player name surviving a restart, the limits of round select, and
 * the two calls that leave the game. watchHost wraps the emulator's host in a proxy that logs into
 * asked, so the last two tests can check what the game asked of the platform.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The screens outside a round, each from a new start of the game in the emulator. */
public class MenuScreensTest {
	/** What the game asked of the emulator: platform requests and its end. */
	private final Vector<String> asked = new Vector<String>();

	@After
	public void closeGame() throws Exception {
		Phone.close();
	}

	/** Records the game's calls to the host, and hands on all but platform requests. */
	private void watchHost() {
		// The proxy is installed only after toMainMenu, so only calls made from then on are
		// logged. Every call except platformRequest is forwarded to the real host.
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						asked.add("open " + args[0]);
						// Returning false answers the request without handing it to the host, so
						// no address is opened.
						return Boolean.FALSE;
					}
					if (method.getName().equals("notifyDestroyed")) {
						asked.add("destroyed");
					}
					return method.invoke(host, args);
				}));
	}

	/**
	 * Counts downs from wherever the cursor is. The menu keeps the cursor on the last item chosen
	 * after returning, so Help (3) followed by two downs reaches About (5).
	 */
	private static void selectMenuItem(int downs) throws InterruptedException {
		for (int i = 0; i < downs; i++) {
			Phone.press("DOWN");
		}
		Phone.press("SELECT");
	}

	@Test
	public void startGoesFromLogoThroughLoadingAndSoundPromptToTheMenu() throws Exception {
		Phone.startClean();
		Phone.waitForLogo();
		Phone.press("5");
		// Pressing 5 on the logo reaches the sound prompt, state -1, just as SELECT does in
		// toMainMenu.
		assertTrue(Phone.waitForState(-1));
		Phone.press("SELECT");
		assertFalse("select turns the sound on", MusicPlayer.muted);
		assertEquals(13, GameCanvas.state);
		Phone.press("SELECT");
		assertTrue(Phone.waitForState(3));
	}

	@Test
	public void mainMenuCyclesItemsAndAsksBeforeLeaving() throws Exception {
		Phone.startClean();
		Phone.toMainMenu();
		assertArrayEquals(Texts.mainMenu, Phone.canvas().menuItems);
		// SOFT1 in the menu opens the same state 7 that the Exit item does, and SOFT1 there goes
		// back to the menu.
		Phone.press("SOFT1");
		assertEquals(7, GameCanvas.state);
		Phone.press("SOFT1");
		assertEquals(3, GameCanvas.state);
		// up from the first item wraps to Exit, down again to New Game, then on to Help
		Phone.press("UP");
		Phone.press("DOWN");
		selectMenuItem(3);
		assertEquals(8, GameCanvas.state);
		assertEquals("Game Introduction", Phone.canvas().textView.lines[0]);
	}

	@Test
	public void helpAndAboutTurnPagesAndAboutEndsWithTheVersion() throws Exception {
		Phone.startClean();
		Phone.toMainMenu();
		selectMenuItem(3);
		TextLayout help = Phone.canvas().textView;
		assertTrue(help.pageCount > 1);
		Phone.press("DOWN");
		assertEquals(1, help.page);
		Phone.press("UP");
		assertEquals(0, help.page);
		Phone.press("SOFT1");
		assertEquals(3, GameCanvas.state);

		selectMenuItem(2);
		TextLayout about = Phone.canvas().textView;
		assertEquals("1.0.0", about.lines[about.lines.length - 2]);
		Phone.press("SOFT1");
		assertEquals(3, GameCanvas.state);
	}

	@Test
	public void settingsAreKeptAfterARestart() throws Exception {
		Phone.startClean();
		Phone.toMainMenu();
		selectMenuItem(4);
		// close leaves altControls and showMap true and muted false, so each SELECT flips one
		// setting. The first two go to false, and the sound, turned off at the prompt by
		// toMainMenu, comes back on.
		Phone.press("SELECT");
		assertFalse(GameCanvas.altControls);
		Phone.press("DOWN");
		Phone.press("SELECT");
		assertFalse(GameConfig.showMap);
		Phone.press("DOWN");
		Phone.press("SELECT");
		assertFalse(MusicPlayer.muted);

		// Muted is not checked after the restart, because toMainMenu answers the sound prompt with
		// SOFT1 again. The other two settings, reset by close, can come back only from saved data.
		Phone.restart();
		assertFalse("Mode2 kept", GameCanvas.altControls);
		assertFalse("Map Off kept", GameConfig.showMap);
	}

	@Test
	public void newGameTakesANameKeptAfterARestartAndLoadsRoundZero() throws Exception {
		Phone.startClean();
		Phone.toMainMenu();
		Phone.press("SELECT");
		assertEquals(8, GameCanvas.state);
		// up wraps to the end of the letters; moving the cursor takes up the letter found there
		Phone.press("UP");
		Phone.press("UP");
		Phone.press("RIGHT");
		Phone.press("DOWN");
		Phone.press("DOWN");
		Phone.press("LEFT");
		Phone.press("LEFT");
		Phone.press("DOWN");
		assertEquals("?CB", Phone.canvas().nameBuffer.toString());
		Phone.press("SOFT2");
		assertTrue(Phone.waitForState(4));
		assertEquals(0, Phone.canvas().currentLevel);

		Phone.restart();
		assertEquals("?CB", Phone.canvas().playerName);
	}

	@Test
	public void roundSelectKeepsTheCursorOnUnlockedRounds() throws Exception {
		Phone.startWithProgress(2, 0);
		selectMenuItem(1);
		assertEquals(9, GameCanvas.state);
		Phone.pressSettled("SOFT1");
		assertEquals(3, GameCanvas.state);
		// The cursor stayed on Select Round after SOFT1, so zero downs select it again.
		selectMenuItem(0);
		assertEquals(0, Phone.canvas().gameType);
		// The list starts at the highest open round, so both DOWN presses are held there and round
		// 2 is chosen.
		Phone.pressSettled("DOWN");
		Phone.pressSettled("DOWN");
		Phone.pressSettled("SELECT");
		assertTrue(Phone.waitForState(4));
		assertEquals("held at the highest open round", 2, Phone.canvas().currentLevel);

		Phone.restart();
		// Two downs from New Game reach Death Mode.
		selectMenuItem(2);
		assertEquals(1, Phone.canvas().gameType);
		Phone.pressSettled("DOWN");
		Phone.pressSettled("SELECT");
		assertTrue(Phone.waitForState(4));
		assertEquals("only death round 0 is open", 0, Phone.canvas().deathLevel);
	}

	@Test
	public void moreGamesOpensTheAddressFromTheJad() throws Exception {
		Phone.start("target/test-classes/moregames.jad");
		Phone.toMainMenu();
		watchHost();
		assertArrayEquals(Texts.mainMenuWithMore, Phone.canvas().menuItems);
		// Index 5 is More Games in the longer menu this JAD gives.
		selectMenuItem(5);
		assertEquals("[open http://games.example/more]", asked.toString());
	}

	@Test
	public void exitFromTheMenuEndsTheApplication() throws Exception {
		Phone.startClean();
		Phone.toMainMenu();
		watchHost();
		// UP from New Game wraps to Exit.
		Phone.press("UP");
		Phone.press("SELECT");
		assertEquals(7, GameCanvas.state);
		Phone.press("SELECT");
		assertEquals("[destroyed]", asked.toString());
	}
}
