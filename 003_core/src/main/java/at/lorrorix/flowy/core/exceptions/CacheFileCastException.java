/*
 * Reports an object that cannot be cast to a cache file and embeds the offending path in the
 * message.
 */
package at.lorrorix.flowy.core.exceptions;

import org.springframework.lang.NonNull;

public class CacheFileCastException extends RuntimeException {

    public CacheFileCastException(@NonNull String path) {
        super("Object by path '%s' cannot be cast to the flowy cache file.".formatted(path));
    }
}
