/*
 * Step failure for child process validation, where the caller supplies the whole message.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class ChildProcessValidationException extends ProcessStepsException {
    public ChildProcessValidationException(final String message) {
        super(message);
    }
}
