import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's MIDI and WAV files through the MMAPI, one at a time.
 */
public final class MusicPlayer {
	/** The Sound setting: nothing plays while it is set. */
	public static boolean muted;

	private final String[] paths;
	private Player player;

	public MusicPlayer(String[] paths) {
		this.paths = paths;
	}

	/**
	 * Stops what plays and starts file index, loops times (-1 forever). A machine that cannot play
	 * it stays silent.
	 */
	public void play(int index, int loops) {
		if (muted) {
			return;
		}
		this.stop();
		String path = this.paths[index];
		try {
			InputStream in = this.getClass().getResourceAsStream(path);
			this.player = Manager.createPlayer(in, path.endsWith(".wav") ? "audio/x-wav" : "audio/midi");
			this.player.setLoopCount(loops);
			this.player.start();
		} catch (Exception e) {
			System.out.println("No sound: " + e);
			this.player = null;
		}
	}

	public void stop() {
		if (this.player != null) {
			this.player.close();
			this.player = null;
		}
	}
}
