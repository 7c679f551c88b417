/*
 * Keeps one JsonPath document per event ID and reads and writes values in it through JsonPath
 * expressions. A document is created empty on first access and lives until remove(eventId) drops
 * it. Writes build any missing parent maps and lists before placing the value, and refuse strings
 * shaped like the reserved cache-file label. Stored CacheFile objects are unwrapped to their
 * content on read unless CacheFile itself is requested. The safeGet variants treat a path without
 * the "$." prefix as a literal value.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.consts.Patterns;
import at.lorrorix.flowy.core.exceptions.CacheFileCastException;
import at.lorrorix.flowy.core.exceptions.ReservedCacheKeyException;
import at.lorrorix.flowy.core.models.CacheFile;
import at.lorrorix.flowy.processing.services.CacheFileService;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class StepsCache {

    private final CacheFileService cacheFileService;

    /**
     * computeIfAbsent on this concurrent map creates each event's empty document once, even on
     * simultaneous first access.
     */
    private final Map<Long, DocumentContext> store = new ConcurrentHashMap<>();


    @SuppressWarnings("unchecked")
    public Map<String, Object> get(final long eventId) {
        return (Map<String, Object>) getContext(eventId).json();
    }

    public DocumentContext parse(final Map<String, Object> object) {
        return JsonPath.parse(object);
    }

    private DocumentContext getContext(final long eventId) {
        return store.computeIfAbsent(eventId, k -> parse(new HashMap<>()));
    }

    public void remove(final long eventId) {
        store.remove(eventId);
    }

    public void setRoot(final long eventId, final Map<String, Object> root) {
        // The input is deep-copied into HashMap and ArrayList first because later writes add
        // entries to nested maps and lists; each top-level key is then written separately at "$."
        // plus the key.
        convertToMutableMap(root).forEach((key, value) -> set(eventId, "$." + key, value));
    }

    public <T> void set(final long eventId, final String path, final T value) {
        set(path, value, parse(get(eventId)));
    }

    public void setFile(final long eventId, final long processStepLogId, @NonNull final String path, @Nullable final String name, final byte[] file) {
        set(path, cacheFileService.createCacheFile(processStepLogId, null, name, file), parse(get(eventId)));
    }

    public <T> T get(final long eventId, final String path, final Class<T> type) {
        return get(path, get(eventId), type);
    }

    public CacheFile getCacheFile(final long eventId, @NonNull final String path) {
        try {
            // A missing path still throws PathNotFoundException; a null value and a
            // ClassCastException are both reported as CacheFileCastException.
            final CacheFile result = get(path, get(eventId), CacheFile.class);
            if (result == null) {
                throw new CacheFileCastException(path);
            }
            return result;
        } catch (ClassCastException e) {
            throw new CacheFileCastException(path);
        }
    }

    public <T> T safeGet(final long eventId, final String path, final Class<T> type) {
        return safeGet(path, get(eventId), type);
    }

    public <T> T safeGetWithCacheFiles(final long eventId, final String path, final Class<T> type) {
        return safeGetWithCacheFiles(path, get(eventId), type);
    }

    /**
     * A "$." path is read from the cache, and a missing path gives null. Any other string is the
     * value itself, so safeGet("abc", c, String.class) returns "abc" while Integer.class returns
     * null.
     */
    public <T> T safeGet(final String path, final Object cache, final Class<T> type) {
        if (path == null) {
            return null;
        }

        if (path.startsWith("$.")) {
            try {
                return get(path, cache, type);
            } catch (final PathNotFoundException exception) {
                return null;
            }
        } else {
            try {
                return type.cast(path);
            } catch (final ClassCastException exception) {
                return null;
            }
        }
    }

    /**
     * Like safeGet, but the document is read directly, so a stored CacheFile comes back as is
     * rather than unwrapped.
     */
    public <T> T safeGetWithCacheFiles(final String path, final Object cache, final Class<T> type) {
        if (path == null) {
            return null;
        }

        if (path.startsWith("$.")) {
            try {
                return  getWithCacheFiles(path, cache, type);
            } catch (final PathNotFoundException exception) {
                return null;
            }
        } else {
            try {
                return type.cast(path);
            } catch (final ClassCastException exception) {
                return null;
            }
        }
    }

    @NonNull
    public <T> T nonNullSafeGet(@NonNull final long eventId, @NonNull final String path, @NonNull final Class<T> type) {
        // Unlike safeGet, nothing is caught: a missing path throws PathNotFoundException and a
        // literal of the wrong type throws ClassCastException.
        if (path.startsWith("$.")) {
            return get(path, get(eventId), type);
        } else {
            return type.cast(path);
        }
    }


    public <T> T get(final String path, final Object cache, final Class<T> type) {
        final var documentContext = cache instanceof final DocumentContext documentContextCache ?
            documentContextCache : JsonPath.parse(cache);
        return get(path, documentContext, type);
    }

    public void remove(final long eventId, final String variable) {
        // Checked first so that removing from an unknown event does not create an empty document,
        // as getContext would.
        if (store.containsKey(eventId)) {
            final var documentContext = store.get(eventId);
            documentContext.delete(variable);
        }
    }

    public <T> T getWithCacheFiles(final String path, final Object cache, final Class<T> type) {
        final var documentContext = cache instanceof final DocumentContext documentContextCache ?
            documentContextCache : JsonPath.parse(cache);
        return documentContext.read(path, type);
    }

    @SuppressWarnings("unchecked")
    private <T> T get(final String path, final DocumentContext documentContext, final Class<T> type) {
        T result;
        try {
            result = documentContext.<T>read(path, type);
        } catch (NoSuchMethodError e) {
            return null;
        }

        // cache files are unwrapped to their content unless the cache file itself is requested
        return (result instanceof final CacheFile cacheFile && !type.equals(CacheFile.class)) ? (T) cacheFile.getFile() : result;
    }


    /**
     * Writes a value at a path, creating missing parents first: a list (created if missing) with a
     * new empty map element when the parent ends in "]", otherwise an empty map. For example,
     * "$.a.b.c" in an empty document creates $.a,
     * then $.a.b, then puts c. The path must contain a '.'.
     */
    private <T> void set(final String path, final T value, final DocumentContext documentContext) {
        checkCacheFile(value);

        final int parentPosition = path.lastIndexOf('.');
        final String parent = path.substring(0, parentPosition);
        final String child = path.substring(parentPosition + 1);

        // Example: for "$.list[0].x" with $.list[0] missing, $.list is created as an empty list if
        // absent, a new map is appended to it, and x is then put into $.list[0].
        try {
            documentContext.read(parent);
        } catch (PathNotFoundException e) {
            if (parent.endsWith("]")) {
                final int parentArrayPosition = parent.lastIndexOf('[');
                final String parentArray = parent.substring(0, parentArrayPosition);
                try {
                    documentContext.read(parentArray);
                } catch (PathNotFoundException arrayNotFound) {
                    set(parentArray, new ArrayList<>(), documentContext);
                }
                documentContext.add(parentArray, new LinkedHashMap<>());
            } else {
                set(parent, new LinkedHashMap<>(), documentContext);
            }
        }

        // When Patterns.ARRAY_CACHE finds a match in the last segment, the value is set at the
        // exact path; otherwise it is appended to the list named by the path before its last '['.
        if (child.endsWith("]")) {
            final var matcher = Patterns.ARRAY_CACHE.matcher(child);
            if (matcher.find()) {
                documentContext.set(path, value);
            } else {
                final int parentArrayPosition = path.lastIndexOf('[');
                final String parentArray = path.substring(0, parentArrayPosition);
                documentContext.add(parentArray, value);
            }
        } else {
            documentContext.put(parent, child, value);
        }
    }

    /**
     * converts to a mutable map.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> convertToMutableMap(@NonNull final Map<String, Object> input) {
        return (Map<String, Object>) toMutable(input);
    }

    /**
     * recursively converts a Map or List into a mutable structure.
     */
    private Object toMutable(@NonNull final Object input) {
        // Maps become HashMaps, so a LinkedHashMap input loses its order; lists become ArrayLists;
        // keys and other values, including CacheFile objects, are reused.
        if (input instanceof final Map<?, ?> map) {
            final Map<Object, Object> mutableMap = new HashMap<>();
            for (final var entry : map.entrySet()) {
                mutableMap.put(entry.getKey(), toMutable(entry.getValue()));
            }
            return mutableMap;
        } else if (input instanceof final List<?> list) {
            final List<Object> mutableList = new ArrayList<>();
            for (final Object item : list) {
                mutableList.add(toMutable(item));
            }
            return mutableList;
        }
        return input; // any other value, return as-is
    }

    /**
     * Rejects a string in the reserved label form (an ID and a byte size) at the top level, in map
     * values or in list items, recursing through nested maps and lists; map keys are not checked
     * and null passes.
     */
    private <T> void checkCacheFile(@Nullable final T value) {
        if (value == null) {
            return;
        }

        if (value instanceof final String string) {
            if (string.matches("Flowy Cache File \\(ID: \\d+, Size: \\d+ B\\)")) {
                throwException(string);
            }
        } else if (value instanceof final Map<?, ?> map) {
            for (final var entry : map.entrySet()) {
                final Object val = entry.getValue();
                if ((val instanceof final String str) && str.matches("Flowy Cache File \\(ID: \\d+, Size: \\d+ B\\)")) {
                    throwException(str);
                } else if ((val instanceof Map<?, ?>) || (val instanceof List<?>)) {
                    checkCacheFile(val);
                }
            }
        } else if (value instanceof final List<?> list) {
            list.forEach(item -> {
                if ((item instanceof final String str) && str.matches("Flowy Cache File \\(ID: \\d+, Size: \\d+ B\\)")) {
                    throwException(str);
                } else if ((item instanceof Map<?, ?>) || (item instanceof List<?>)) {
                    checkCacheFile(item);
                }
            });
        }
    }

    private void throwException(@NonNull final String cacheFile) {
        throw new ReservedCacheKeyException("Cannot cache string '%s' — this entry is reserved for system use.".formatted(cacheFile));
    }

}
