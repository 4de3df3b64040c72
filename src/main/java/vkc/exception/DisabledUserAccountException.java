package vkc.exception;

/**
 * Thrown by UserHelper.authenticate; the message is shown to the user.
 */
public class DisabledUserAccountException extends Exception {

    public DisabledUserAccountException(String message) {
        super(message);
    }
}
