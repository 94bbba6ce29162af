package unnamed;

/**
 * While idle is true, showScreen neither shows the canvas nor sets the command listener.
 */
public final class GameTimer {

	public boolean idle = false;

	public void stop() {
	}
}
