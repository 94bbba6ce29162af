/*
 * Checked exception that carries an optional message and adds no behaviour.
 */
package unnamed;

public class GameException extends Exception {

	public GameException() {
	}

	public GameException(String msg) {
		super(msg);
	}
}
