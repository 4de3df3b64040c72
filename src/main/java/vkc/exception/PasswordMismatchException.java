package vkc.exception;

/**
 * Thrown by UserHelper.authenticate; the message is shown to the user.
 */
public class PasswordMismatchException extends Exception {

    public PasswordMismatchException(String message) {
        super(message);
    }
}
