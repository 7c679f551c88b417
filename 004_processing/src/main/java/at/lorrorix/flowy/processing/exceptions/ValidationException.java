/*
 * Unchecked base for field validation errors; its protected constructor limits construction to
 * subclasses and this package.
 */
package at.lorrorix.flowy.processing.exceptions;

public class ValidationException extends RuntimeException {
    protected ValidationException(String message) {
        super(message);
    }
}
