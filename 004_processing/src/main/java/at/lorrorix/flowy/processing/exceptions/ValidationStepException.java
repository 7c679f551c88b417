/*
 * Unchecked validation step failure; the second constructor keeps the underlying cause so it
 * appears in the stack trace.
 */
package at.lorrorix.flowy.processing.exceptions;

public class ValidationStepException extends RuntimeException {

    public ValidationStepException(String message) {
        super(message);
    }

    public ValidationStepException(String message, Throwable cause) {
        super(message, cause);
    }
}
