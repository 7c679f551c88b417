/*
 * Unchecked error with a fixed message stating that the process was deleted.
 */
package at.lorrorix.flowy.core.exceptions;

public class NotExistProcessException extends RuntimeException {

    public NotExistProcessException() {
        super("Process was deleted");
    }

}
