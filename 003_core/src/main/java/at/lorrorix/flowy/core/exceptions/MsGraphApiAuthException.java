/*
 * Reports a Graph API authentication failure and can keep the underlying cause for the stack
 * trace.
 */
package at.lorrorix.flowy.core.exceptions;

import org.springframework.lang.NonNull;

public class MsGraphApiAuthException extends RuntimeException {

    public MsGraphApiAuthException(@NonNull String message) {
        super(message);
    }

    public MsGraphApiAuthException(@NonNull String message, @NonNull Throwable cause) {
        super(message, cause);
    }

}
