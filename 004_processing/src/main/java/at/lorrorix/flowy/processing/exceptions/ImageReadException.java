/*
 * Step failure with a fixed message for an image file that could not be read.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class ImageReadException extends ProcessStepsException {


    public ImageReadException() {
        super("Failed to read image file.");
    }

}
