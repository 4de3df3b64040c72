package vkc.exception;

/**
 * Thrown by UserHelper.authenticate; the message is shown to the user.
 */
public class UserAccountNotEnabledException extends Exception {

    public UserAccountNotEnabledException(String message) {
        super(message);
    }
}
