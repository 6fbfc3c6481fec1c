/*
 * Plays death mode in the emulator through Phone, with one new start for each test: the step count
 * and unlocks, running out of steps, two rounds with their own maps and no step limit, and the
 * timed picture shows of rounds 11 and 16. Rounds are picked with chooseRound(1, highestOpen,
 * round), which presses UP highestOpen minus round times, so startWithProgress(0, 16) opens them
 * all first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Death mode played in the emulator. The ways through the rounds are the ones tools/makeres.py
 * prints.
 */
public class DeathModeTest {
	@After
	public void closeGame() throws Exception {
		Phone.close();
	}

	@Test
	public void roundZeroCountsStepsDownAndClearingItUnlocksRoundOne() throws Exception {
		Phone.startClean();
		Phone.toMainMenu();
		// With nothing saved, only round 0 is open, so highestOpen and round are both 0 and no UP
		// is pressed.
		Phone.chooseRound(1, 0, 0);
		Phone.press("SELECT");
		assertEquals("the step-limit notice", 102, GameCanvas.state);
		assertTrue("its yellow text", Phone.shows(0xffff00));
		Phone.startRound();
		GameCanvas canvas = Phone.canvas();
		// The count starts at 123 and loses one a step, so the eight-step walk below leaves 115.
		assertEquals(117 + 6, canvas.stepCount);
		Phone.walk("62666666");
		assertTrue(Phone.waitForState(6));
		assertEquals(117 + 6 - 8, canvas.stepCount);
		Thread.sleep(1500);
		Phone.press("SELECT");
		assertTrue(Phone.waitForState(4));
		assertEquals(1, canvas.deathLevel);

		// Round 1 is now the highest open round and is chosen with no UP press, so the unlock
		// survived the restart.
		Phone.restart();
		Phone.chooseRound(1, 1, 1);
		assertEquals(1, Phone.canvas().deathLevel);
	}

	/** Death round 14 plays classic map 14, whose limit is 31 + 6 steps. */
	@Test
	public void runningOutOfStepsFailsTheRoundAndARetryGivesThemAllBack() throws Exception {
		Phone.startWithProgress(0, 16);
		Phone.chooseRound(1, 16, 14);
		Phone.startRound();
		GameCanvas canvas = Phone.canvas();
		assertEquals(37, canvas.stepCount);
		// Each press spends a step. The loop stops once the state leaves 2, and its 40-press cap
		// lies above the 37 steps.
		for (int i = 0; GameCanvas.state == 2 && i < 40; i++) {
			Phone.walk(i % 2 == 0 ? "2" : "5");
		}
		assertTrue(Phone.waitForState(5));
		assertEquals(0, canvas.stepCount);
		Thread.sleep(1500);
		Phone.press("SELECT");
		assertTrue(Phone.waitForState(4));
		assertEquals(37, canvas.stepCount);
	}

	@Test
	public void roundsThreeAndSevenHaveTheirOwnMapsAndNoStepLimit() throws Exception {
		Phone.startWithProgress(0, 16);
		Phone.chooseRound(1, 16, 3);
		Phone.startRound();
		GameCanvas canvas = Phone.canvas();
		short before = canvas.stepCount;
		Phone.walk("6122226666655666662");
		assertTrue(Phone.waitForState(6));
		assertEquals("no step count", before, canvas.stepCount);

		Phone.restart();
		Phone.chooseRound(1, 16, 7);
		Phone.startRound();
		Phone.walk("6666666222266665");
		assertTrue(Phone.waitForState(6));
	}

	@Test
	public void roundElevenShowsFourPicturesFiveSecondsEach() throws Exception {
		Phone.startWithProgress(0, 16);
		Phone.chooseRound(1, 16, 11);
		assertEquals(101, GameCanvas.state);
		GameCanvas canvas = Phone.canvas();
		assertEquals(4, canvas.showImages.length);
		// After four seconds the first picture is still up.
		Thread.sleep(4000);
		assertEquals(0, canvas.showFrame);
		assertTrue(Phone.waitFor(() -> canvas.showFrame == 3));
		assertEquals(101, GameCanvas.state);
		assertTrue(Phone.waitForState(6));
		assertFalse(canvas.showActive);
	}

	@Test
	public void roundSixteenShowsOnePictureThenTheCreditsEndDeathMode() throws Exception {
		Phone.startWithProgress(0, 16);
		Phone.chooseRound(1, 16, 16);
		assertEquals(101, GameCanvas.state);
		assertEquals(1, Phone.canvas().showImages.length);
		long shown = System.currentTimeMillis();
		assertTrue(Phone.waitForState(6));
		// The single picture stays up for over seven seconds before state 6.
		assertTrue(System.currentTimeMillis() - shown > 7000);
		Thread.sleep(1500);
		Phone.press("SELECT");
		assertTrue("the credits roll", Phone.waitForState(12));
		Phone.readThrough(12);
		assertTrue(Phone.waitForState(3));
	}
}
