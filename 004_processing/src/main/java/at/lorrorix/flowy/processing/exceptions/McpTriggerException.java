/*
 * Unchecked exception outside the step failure type, carrying a caller message declared non-null.
 */
package at.lorrorix.flowy.processing.exceptions;

import org.springframework.lang.NonNull;

public class McpTriggerException extends RuntimeException {

    public McpTriggerException(@NonNull final String message) {
        super(message);
    }
}
