/*
 * Unchecked error with a fixed message stating that more than one record was found.
 */
package at.lorrorix.flowy.core.exceptions;

public class NotSingleResultException extends RuntimeException {

    public NotSingleResultException() {
        super("Found more than one record");
    }

}
