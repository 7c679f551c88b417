/*
 * Step failure for a user who is not authenticated; one constructor omits the user id, the other
 * shows it in brackets.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class UserNotAuthException extends ProcessStepsException {


    public UserNotAuthException() {
        super("User was not auth");
    }

    public UserNotAuthException(final String userId) {
        super("User [%s] was not auth".formatted(userId));
    }

}
