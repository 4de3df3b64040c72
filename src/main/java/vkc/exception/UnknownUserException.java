package vkc.exception;

/**
 * Thrown by UserHelper.authenticate; the message is shown to the user.
 */
public class UnknownUserException extends Exception {

    public UnknownUserException(String message) {
        super(message);
    }
}
