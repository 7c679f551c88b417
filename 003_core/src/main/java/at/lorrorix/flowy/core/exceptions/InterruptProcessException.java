/*
 * Unchecked error that carries only a fixed message, with no cause or details.
 */
package at.lorrorix.flowy.core.exceptions;

public class InterruptProcessException extends RuntimeException {

    public InterruptProcessException() {
        super("Interrupt process exception");
    }

}
