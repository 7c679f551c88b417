/*
 * Step failure carrying a message from the caller, declared non-null through Spring's annotation.
 */
package at.lorrorix.flowy.processing.exceptions;

import org.springframework.lang.NonNull;

public final class McpException extends ProcessStepsException {


    public McpException(@NonNull final String message) {
        super(message);
    }

}
