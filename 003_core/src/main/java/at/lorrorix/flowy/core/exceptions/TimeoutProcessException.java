/*
 * Unchecked error with a fixed message and no cause, signalling a process timeout.
 */
package at.lorrorix.flowy.core.exceptions;

public class TimeoutProcessException extends RuntimeException{

    public TimeoutProcessException() {
        super("Timeout process exception");
    }

}
