package vkc.exception;

/**
 * Wraps a failure of the database layer.
 */
public class DBException extends Exception {

    public DBException(Throwable cause) {
        super(cause);
    }
}
