/*
 * Plays classic rounds in the emulator through Phone: walking under both key modes, walls, doors
 * and keys, bombs, guards, notes, winning and unlocking, a script that ends its round, the pause
 * menu, the closing credits, and a digit sequence that clears a round. Most tests use
 * playClassicRound, which saves progress up to the round and selects it as the highest open one,
 * then plays through the title, story popup and intro talk. Phone.close after each test resets the
 * static settings that some tests change directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/**
 * Classic rounds played in the emulator. The ways through the rounds are the ones
 * tools/makeres.py prints.
 */
public class StageRoundsTest {
	@After
	public void closeGame() throws Exception {
		Phone.close();
	}

	/** A new start with the classic rounds open up to round, into its play. */
	private static void playClassicRound(int round) throws Exception {
		Phone.startWithProgress(round, 0);
		Phone.chooseRound(0, round, round);
		Phone.startRound();
	}

	private static Hero hero() {
		return Phone.canvas().hero;
	}

	@Test
	public void newGameOpensRoundZeroWithStoryPiecesAndIntroTalk() throws Exception {
		Phone.startClean();
		Phone.toMainMenu();
		Phone.press("SELECT");
		Phone.press("SOFT2");
		assertTrue(Phone.waitForState(4));
		Phone.press("SELECT");
		assertEquals(99, GameCanvas.state);
		Phone.readThrough(99);
		assertEquals("the pieces slide out", 14, GameCanvas.mode);
		assertTrue(Phone.waitFor(() -> GameCanvas.mode == 4));
		Phone.skipTalk();
		assertEquals(2, GameCanvas.mode);
		Phone.walk("66666662");
		assertTrue(Phone.waitForState(6));
		assertEquals("round 0 counts no steps", -1, Phone.canvas().stepsUsed);
	}

	@Test
	public void walkingFollowsTheDirectionModeAndStopsOnRelease() throws Exception {
		playClassicRound(0);
		// Key 8 under Mode1 moves down-right, which raises col and leaves row as it is.
		Phone.walk("6");
		assertEquals(1, hero().col);
		Phone.hold("8");
		Phone.waitFor(() -> hero().col >= 3);
		Phone.release("8");
		Phone.waitFor(() -> !hero().moving);
		// Holding the key keeps the hero walking. After release, the step under way finishes and
		// no further step starts within 400 ms.
		int stoppedAt = hero().col;
		Thread.sleep(400);
		assertEquals("the walk stops on release", stoppedAt, hero().col);
		assertTrue("the map overlay", Phone.shows(0x2f5f8f));
		GameConfig.showMap = false;
		assertFalse("Map Off", Phone.shows(0x2f5f8f));

		// Mode2: key 6 goes down-right, key 4 up-left
		GameCanvas.altControls = false;
		Phone.press("6");
		Phone.waitFor(() -> !hero().moving);
		assertEquals(stoppedAt + 1, hero().col);
		Phone.press("4");
		Phone.waitFor(() -> !hero().moving);
		assertEquals(stoppedAt, hero().col);
		assertEquals(0, hero().row);
	}

	@Test
	public void wallsAndLockedDoorsStopTheHeroAndAKeyOpensTheDoor() throws Exception {
		playClassicRound(1);
		// Of the 13 presses in this test, three go nowhere: this one at the edge, the third of 666
		// at the wall, and the 6 at the locked door. The other 10 are the steps counted at the
		// end.
		Phone.walk("1");
		assertEquals("nothing beyond the edge", 0, hero().col);
		Phone.walk("666");
		assertEquals("a wall", 2, hero().col);
		Phone.walk("26");
		assertEquals("the locked door", 2, hero().col);
		// The up-left step picks up a key. With it, the two down-right steps pass the door, which
		// uses up the key.
		Phone.walk("1");
		assertEquals(1, hero().keys);
		Phone.walk("66");
		assertEquals("the key opened the door", 3, hero().col);
		assertEquals(0, hero().keys);
		Phone.walk("6666");
		assertTrue(Phone.waitForState(6));
		assertEquals(10, Phone.canvas().stepsUsed);
	}

	@Test
	public void aBombKillsTheGuardsAroundIt() throws Exception {
		playClassicRound(3);
		Hero guard = Phone.canvas().stage.getActor((byte) 1);
		Phone.walk("66666622");
		assertEquals(1, hero().bombs);
		Phone.walk("1");
		// The first 0 plants the bomb and the guard lives. The second, pressed one step away, is
		// followed by the guard dying.
		Phone.press("0");
		assertEquals("planted", 0, hero().bombs);
		assertTrue(guard.alive);
		Phone.walk("6");
		Phone.press("0");
		assertTrue("out of the blast", Phone.waitFor(() -> !guard.alive));
		// Mode is still 2 after the blast and more walking, so play went on.
		Phone.walk("1111112");
		assertEquals(2, GameCanvas.mode);
	}

	@Test
	public void aGuardWhoSeesTheHeroFailsTheRoundForRetryOrLeave() throws Exception {
		playClassicRound(9);
		Phone.walk("2");
		// One step down-left keeps the state at 2, and the second brings state 5.
		assertEquals("four tiles away he sees nothing", 2, GameCanvas.state);
		Phone.walk("2");
		assertTrue(Phone.waitForState(5));
		Phone.waitFor(() -> Phone.canvas().hero != null && GameCanvas.state == 5);
		Thread.sleep(1500);
		Phone.press("SELECT");
		// From state 5, SELECT retries to the title and the hero is back at row 0. SOFT1 after the
		// second failure leaves to the menu.
		assertTrue("retry", Phone.waitForState(4));
		Phone.startRound();
		assertEquals(0, hero().row);
		Phone.walk("22");
		assertTrue(Phone.waitForState(5));
		Thread.sleep(1500);
		Phone.press("SOFT1");
		assertTrue("left to the menu", Phone.waitForState(3));
	}

	@Test
	public void exitWinsWithTheStepsAndUnlocksTheNextRoundAfterARestart() throws Exception {
		playClassicRound(2);
		Phone.walk("66");
		// Two steps reach a note, state 15, which SELECT closes before the walk goes on.
		assertEquals("a note on the floor", 15, GameCanvas.state);
		Phone.press("SELECT");
		Phone.walk("66666221111226666");
		assertTrue(Phone.waitForState(6));
		// The 2 steps to the note plus the 17-step walk make 19.
		assertEquals(19, Phone.canvas().stepsUsed);
		Thread.sleep(1500);
		Phone.press("SELECT");
		assertEquals(14, GameCanvas.state);
		assertTrue(Phone.waitForState(4));
		assertEquals(3, Phone.canvas().currentLevel);

		Phone.restart();
		// Round 3 is now the highest open round, so it is chosen with no UP press after the
		// restart.
		Phone.chooseRound(0, 3, 3);
		assertEquals(3, Phone.canvas().currentLevel);
	}

	@Test
	public void aScriptThatEndsItsRoundFadesIntoTheNextRound() throws Exception {
		playClassicRound(6);
		// This walk ends in talk (mode 4). Once the talk is read, the mode is 13 and round 7's
		// title follows.
		Phone.walk("666666221");
		assertEquals(4, GameCanvas.mode);
		Phone.skipTalk();
		assertEquals(13, GameCanvas.mode);
		assertTrue(Phone.waitForState(4));
		assertEquals(7, Phone.canvas().currentLevel);
	}

	@Test
	public void pauseMenuResumesRestartsQuitsAndOpensWhenTheGameIsHidden() throws Exception {
		playClassicRound(1);
		Phone.walk("6");
		Phone.press("SOFT2");
		assertTrue(GameCanvas.paused);
		// The pause list's cursor takes keys only once it has settled, hence pressSettled.
		Phone.pressSettled("SELECT");
		assertFalse("resume", GameCanvas.paused);

		Phone.press("SOFT2");
		Phone.pressSettled("DOWN");
		Phone.pressSettled("SELECT");
		assertTrue("restart", Phone.waitForState(4));
		Phone.startRound();
		assertEquals(0, hero().col);

		GameCanvas canvas = Phone.canvas();
		Display display = Display.getDisplay(Main.main);
		// Showing another displayable hides the canvas, which pauses the game. SOFT1 back on the
		// canvas resumes it.
		display.setCurrent(new Form("Call"));
		Phone.waitFor(() -> GameCanvas.paused);
		assertTrue("hidden: paused", GameCanvas.paused);
		display.setCurrent(canvas);
		Phone.waitFor(() -> display.getCurrent() == canvas);
		Phone.pressSettled("SOFT1");
		assertFalse("back resumes", GameCanvas.paused);

		Phone.press("SOFT2");
		// The pause cursor starts on Resume, so four downs reach Quit.
		for (int i = 0; i < 4; i++) {
			Phone.pressSettled("DOWN");
		}
		Phone.pressSettled("SELECT");
		assertEquals("quit asks first", 7, GameCanvas.state);
		Phone.press("SELECT");
		assertTrue(Phone.waitForState(3));
	}

	@Test
	public void afterTheLastRoundComeTheClosingStoryAndTheCredits() throws Exception {
		playClassicRound(16);
		Phone.walk("666666226");
		Phone.skipTalk();
		assertTrue(Phone.waitForState(100));
		Phone.readThrough(100);
		assertEquals(12, GameCanvas.state);
		Phone.press("SELECT");
		// One SELECT is not enough to leave the credits, so readThrough keeps pressing.
		assertEquals("the roll goes on", 12, GameCanvas.state);
		Phone.readThrough(12);
		assertTrue(Phone.waitForState(3));
	}

	@Test
	public void typingTheDigitsInPlayClearsTheRound() throws Exception {
		playClassicRound(0);
		// Typing these digits during play brings state 6 with no walking.
		for (char digit : "97319731".toCharArray()) {
			Phone.press("" + digit);
		}
		assertTrue(Phone.waitForState(6));
	}
}
