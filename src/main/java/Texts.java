/**
 * Every fixed string of the screens.
 */
public final class Texts {
	public static final String soundPrompt = "Turn the sound on?";
	public static final String levelStartHint = "Press 5 to start";
	public static final String failMessage = "You have been caught!";
	public static final String retryHint = "Press 5 to try again";
	public static final String winMessage = "Mission complete!";
	public static final String exitConfirm = "Exit the game?";
	public static final String startPrompt = "Press 5";
	public static final String copyright = "(c) Example Studio";

	/** In the order keyPressed() reads them while the main menu shows. */
	public static final String[] mainMenu = { "New Game", "Select Round", "Death Mode", "Help",
			"Settings", "About", "Exit" };
	public static final String[] mainMenuWithMore = { "New Game", "Select Round", "Death Mode",
			"Help", "Settings", "More Games", "About", "Exit" };
	public static final String[] pauseMenu = { "Resume", "Restart", "Help", "Settings", "Quit",
			"Exit" };

	private static final String[] levelNames = { "The Harbour", "Cargo Deck", "Warehouse",
			"Loading Bay", "Guard Post", "Courtyard", "Main Gate", "Barracks", "Armoury",
			"Generator Room", "Tunnels", "Laboratory", "Storage", "Control Room", "Prison Block",
			"Rooftop", "The Escape" };

	/** Death mode rounds; advance() ends the mode after the last one. */
	public static final String[] deathLevelNames = { "Death 1", "Death 2", "Death 3",
			"Hidden Yard", "Death 4", "Death 5", "Death 6", "Hidden Vault", "Death 7", "Death 8",
			"Death 9", "Memories", "Death 10", "Death 11", "Death 12", "Death 13", "Farewell" };

	/** Sizes the high-score tables: one row a classic round. */
	public static final String[] scoreLevelNames = levelNames;

	/** By drawSpeaker()'s rule: portraits 0, 21, 20, then everybody else. */
	public static final String[] speakerNames = { "Michael", "Ellen", "Dr.King", "Guard" };

	public static final String[] moreGameTexts = { "More action games", "More puzzle games",
			"More sports games", "Press 5 to get more games" };

	/** Name of classic round index (0-16). */
	public static String levelName(byte index) {
		return levelNames[index];
	}
}
