/*
 * Step failure for a user who was not found; the email argument fills the brackets.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class UserNotFoundException extends ProcessStepsException {


    public UserNotFoundException(final String email) {
        super("User [%s] was not found".formatted(email));
    }

}
