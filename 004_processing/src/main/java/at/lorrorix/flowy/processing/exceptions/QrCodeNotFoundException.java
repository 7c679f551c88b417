/*
 * Step failure with a fixed message for an image that contains no QR code.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class QrCodeNotFoundException extends ProcessStepsException {


    public QrCodeNotFoundException() {
        super("No QR code found in the image.");
    }
}
