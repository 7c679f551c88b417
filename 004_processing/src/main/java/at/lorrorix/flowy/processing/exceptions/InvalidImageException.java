/*
 * Step failure with a fixed message for a file that is not a valid image.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class InvalidImageException extends ProcessStepsException {


    public InvalidImageException() {
        super("The provided file is not a valid image.");
    }

}
