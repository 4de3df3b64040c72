package vkc.exception;

/**
 * Thrown by UserHelper.authenticate; the message is shown to the user.
 */
public class MaxAllowedUsersExceededException extends Exception {

    public MaxAllowedUsersExceededException(String message) {
        super(message);
    }
}
