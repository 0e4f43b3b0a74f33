package nl.raldarel.bics2.config.persistence.access;

/**
 * The configuration could not be updated.
 */
public class CMUpdateException extends Exception {

    private static final long serialVersionUID = 1L;

    public CMUpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
