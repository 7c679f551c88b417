/*
 * Unchecked base type that most exceptions in this package extend, holding only a message.
 */
package at.lorrorix.flowy.processing.exceptions;

public class ProcessStepsException extends RuntimeException {

    public ProcessStepsException(final String message) {
        super(message);
    }

}
