/*
 * Wraps a caller-supplied message about a cache file that failed to parse.
 */
package at.lorrorix.flowy.core.exceptions;

import org.springframework.lang.NonNull;

public class CacheFileParsingException extends RuntimeException {

    public CacheFileParsingException(@NonNull String message) {
        super(message);
    }

}
