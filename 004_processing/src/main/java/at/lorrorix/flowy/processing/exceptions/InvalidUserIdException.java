/*
 * Step failure raised when a user id string is not a valid number, with the id in brackets.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class InvalidUserIdException extends ProcessStepsException {


    public InvalidUserIdException(final String id) {
        super("User [%s] is not a valid number".formatted(id));
    }

}
