package netverify.remote.util;

/**
 * Stand-in for the card engine client's exception (netverify.remote.util.ICVException): raised when
 * the card engine cannot be reached, refuses the logon or fails a request. The cause, if any, is
 * kept as the next exception.
 */
public class ICVException extends Exception {

    private final Exception nextException;

    public ICVException(String message) {
        this(message, null);
    }

    public ICVException(String message, Exception nextException) {
        super(message);
        this.nextException = nextException;
    }

    /** The exception that caused this one, or null. */
    public Exception getNextException() {
        return nextException;
    }
}
