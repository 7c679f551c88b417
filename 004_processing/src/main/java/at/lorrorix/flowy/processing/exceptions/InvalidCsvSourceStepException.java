/*
 * Step failure for an invalid CSV source step, passing the caller's message through unchanged.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class InvalidCsvSourceStepException extends ProcessStepsException {


    public InvalidCsvSourceStepException(final String message) {
        super(message);
    }

}
