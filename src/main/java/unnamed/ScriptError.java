/*
 * Subclass of GameException that forwards an optional message to its superclass.
 */
package unnamed;

public final class ScriptError extends GameException {
    public ScriptError() {
    }
    
    public ScriptError(final String s) {
        super(s);
    }
}
