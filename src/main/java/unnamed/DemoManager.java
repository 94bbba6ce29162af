package unnamed;

import com.ixvovio.game.GameMIDletPunch;

/**
 * The demo (trial) limit. settings.mode 0 means limited; the game never changes it.
 */
public final class DemoManager {

	public static final class Settings {
		public int mode = 0;
	}

	public final Settings settings = new Settings();

	private final GameMIDletPunch game;

	public DemoManager(GameMIDletPunch game) {
		this.game = game;
	}

	/**
	 * Called by GameScreen.run when the limit runs out, after which the game thread ends.
	 * Screen 35 shows the "demo over" text; its Start command ends the MIDlet.
	 */
	public final void expire() {
		// A game counts as it starts, so its load may still run on its own thread; its progress
		// screens would cover screen 35, so this waits until the load ends.
		while (GameState.running) {
			try {
				Thread.sleep(10L);
			} catch (InterruptedException ignored) {
			}
		}
		game.showMessage(35, StringTable.getString(157));
	}
}
