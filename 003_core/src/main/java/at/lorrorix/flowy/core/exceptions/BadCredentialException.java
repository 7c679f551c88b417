/*
 * Signals rejected credentials with either a fixed default message or one the caller supplies.
 */
package at.lorrorix.flowy.core.exceptions;

import org.springframework.lang.NonNull;

public class BadCredentialException extends RuntimeException {

    public BadCredentialException() {
        super("Bad credential exception");
    }

    public BadCredentialException(@NonNull String message) {
        super(message);
    }

}
