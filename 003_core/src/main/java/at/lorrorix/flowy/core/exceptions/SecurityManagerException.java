/*
 * Wraps a caller-supplied message and, unlike the other exceptions here, has no null annotation on
 * it.
 */
package at.lorrorix.flowy.core.exceptions;

public class SecurityManagerException extends RuntimeException {

    public SecurityManagerException(String message) {
        super(message);
    }

}
