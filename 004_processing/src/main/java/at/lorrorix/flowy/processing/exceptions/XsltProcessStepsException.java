package at.lorrorix.flowy.processing.exceptions;

/**
 * Non-final, unlike most of its siblings, so it can be subclassed further.
 */
public class XsltProcessStepsException extends ProcessStepsException {

    public XsltProcessStepsException(final String message) {
        super(message);
    }

}
