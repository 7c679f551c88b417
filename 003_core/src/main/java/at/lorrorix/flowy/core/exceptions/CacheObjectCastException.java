/*
 * Reports, naming the path, an object that is neither a cache file nor a string.
 */
package at.lorrorix.flowy.core.exceptions;

import org.springframework.lang.NonNull;

public class CacheObjectCastException extends RuntimeException {

    public CacheObjectCastException(@NonNull String path) {
        super("Object by path '%s' cannot be cast to the flowy cache file or string.".formatted(path));
    }
}
