/*
 * Wraps a failure from the Teams API together with its cause, and both arguments are required.
 */
package at.lorrorix.flowy.core.exceptions;

import jakarta.validation.constraints.NotNull;

public class MsTeamsApiException extends RuntimeException{

    public MsTeamsApiException(@NotNull String message, @NotNull Throwable cause) {
        super(message, cause);
    }

}
