/*
 * Carries a caller-supplied message about a cache key that is reserved.
 */
package at.lorrorix.flowy.core.exceptions;

import org.springframework.lang.NonNull;

public class ReservedCacheKeyException extends RuntimeException {

    public ReservedCacheKeyException(@NonNull String message) {
        super(message);
    }

}
