/*
 * Step failure with a fixed message for QR code data that is too big.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class QRDataTooBigException extends ProcessStepsException {


    public QRDataTooBigException() {
        super("The QR code data is too big");
    }

}
