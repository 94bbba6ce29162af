/*
 * Checked exception that adds only an optional message to Exception.
 */
package unnamed;

public class ApplicationException extends Exception {

	public ApplicationException() {
	}

	public ApplicationException(String msg) {
		super(msg);
	}
}
