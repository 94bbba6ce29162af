package unnamed;

/**
 * Thrown when padding is corrupted.
 */
public final class PaddingException extends ApplicationException {

	/**
	 * Both constructors pass to ApplicationException.
	 */
	public PaddingException() {
	}

	public PaddingException(String msg) {
		super(msg);
	}

}
