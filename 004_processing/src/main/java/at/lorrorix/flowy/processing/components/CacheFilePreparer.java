/*
 * Walks nested maps and lists and swaps file values in one of three directions: cache-file objects
 * to their bytes, placeholder strings to cache-file objects looked up through the cache file
 * service, or placeholder strings straight to bytes. Each public map method recurses through its
 * private list twin, and the two call each other, so nesting of any depth is handled. A
 * placeholder is a string that fully matches the pattern text carrying a numeric ID and a byte
 * size. Copies are built as HashMap and ArrayList, so a copied map does not keep the input's key
 * order.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.models.CacheFile;
import at.lorrorix.flowy.processing.services.CacheFileService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * This component is used to convert maps or lists which hold CacheFile objects to maps or lists of byte data, and back.
 */
@RequiredArgsConstructor
@Component
public class CacheFilePreparer {

    /**
     * Resolves placeholder strings to cache files for the two placeholder-reading directions;
     * turning cache-file objects into bytes needs no lookup.
     */
    private final CacheFileService cacheFileService;

    /**
     * Converts a map with {@link CacheFile} to the byte data of the files.
     *
     * @param input {@link Map} of {@link Object}, not null
     * @return {@link Map} of {@link Object}, not null
     */
    @NonNull
    public Map<String, Object> prepareByteMap(@NonNull final Map<String, Object> input) {
        // Fast path: with no file, map or list value there is nothing to swap, so the caller gets
        // the very same instance back.
        if (input.values().stream().noneMatch(v -> v instanceof CacheFile || v instanceof Map || v instanceof List)) {
            return input;
        }

        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : input.entrySet()) {
            Object val = entry.getValue();
            if (val instanceof CacheFile cacheFile) {
                result.put(entry.getKey(), cacheFile.getFile());
            } else if (val instanceof Map map) {
                result.put(entry.getKey(), this.prepareByteMap(map));
            } else if (val instanceof List list) {
                result.put(entry.getKey(), prepareByteList(list));
            } else {
                result.put(entry.getKey(), entry.getValue());
            }
        }

        // Nested calls return their own input when nothing changed, so a map whose nested
        // collections hold no files comes out equal; returning the input then keeps the caller's
        // instance instead of handing back a needless copy.
        if (input.equals(result)) {
            return input;
        }

        return result;
    }

    @NonNull
    private List<Object> prepareByteList(@NonNull final List<Object> input) {
        // Same fast path as for maps: a list without files, maps or lists is returned unchanged.
        if (input.stream().noneMatch(v -> v instanceof CacheFile || v instanceof Map || v instanceof List)) {
            return input;
        }

        ArrayList<Object> result = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            Object item = input.get(i);
            if (item instanceof CacheFile cacheFile) {
                // Adding at index i appends here, since exactly one element is added per input
                // element in order, so the result keeps the input's order and length.
                result.add(i, cacheFile.getFile());
            } else if (item instanceof Map map) {
                result.add(i, this.prepareByteMap(map));
            } else if (item instanceof List list) {
                result.add(i, prepareByteList(list));
            } else {
                result.add(i, item);
            }
        }

        // As with maps, an equal result means nothing was swapped anywhere inside, so the original
        // list is handed back.
        if (input.equals(result)) {
            return input;
        }

        return result;
    }

    /**
     * Converts a map with {@link CacheFile} placeholder {@link String} to the actual {@link CacheFile}.
     *
     * @param input {@link Map} of {@link Object}, not null
     * @return {@link Map} of {@link Object}, not null
     */
    @NonNull
    public Map<String, Object> prepareCacheFileMap(@NonNull final Map<String, Object> input) {
        // Taken together, the three scans skip the copy only if no value is a placeholder, a map
        // or a list; any nested collection forces a walk, because it may hold a placeholder
        // further down.
        if (input.values().stream().noneMatch(v -> v instanceof String && ((String) v).matches("Flowy Cache File \\(ID: \\d+, Size: \\d+ B\\)"))
                && input.values().stream().noneMatch(v -> v instanceof Map)
                && input.values().stream().noneMatch(v -> v instanceof List)
        ) {
            return input;
        }

        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : input.entrySet()) {
            Object val = entry.getValue();
            // matches needs the whole string to fit the pattern, so text that merely contains a
            // placeholder stays a plain string.
            if (val instanceof String string && ((String) val).matches("Flowy Cache File \\(ID: \\d+, Size: \\d+ B\\)")) {
                // The value is stored exactly as the service returns it for this placeholder.
                result.put(entry.getKey(), cacheFileService.getCacheFile(string));
            } else if (val instanceof Map map) {
                result.put(entry.getKey(), this.prepareCacheFileMap(map));
            } else if (val instanceof List list) {
                result.put(entry.getKey(), this.prepareCacheFileList(list));
            } else {
                result.put(entry.getKey(), entry.getValue());
            }
        }

        // There is no equality check here, so once the fast path is passed, a new map is returned
        // even if nothing was swapped.
        return result;
    }

    @NonNull
    private List<Object> prepareCacheFileList(@NonNull final List<Object> input) {
        if (input.stream().noneMatch(v -> v instanceof String && ((String) v).matches("Flowy Cache File \\(ID: \\d+, Size: \\d+ B\\)"))
                && input.stream().noneMatch(v-> v instanceof Map)
                && input.stream().noneMatch(v-> v instanceof List)
        ){
            return input;
        }

        ArrayList<Object> result = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            Object item = input.get(i);
            // Same rule as in maps: a whole-string match is replaced by the looked-up cache file
            // at the same position in the list.
            if(item instanceof String string && ((String) item).matches("Flowy Cache File \\(ID: \\d+, Size: \\d+ B\\)")){
                result.add(i, cacheFileService.getCacheFile(string));
            } else if (item instanceof Map map) {
                result.add(i, this.prepareCacheFileMap(map));
            } else if (item instanceof List list) {
                result.add(i, prepareCacheFileList(list));
            } else {
                result.add(i, item);
            }
        }

        return result;
    }

    /**
     * Converts a map with {@link CacheFile} placeholder {@link String} to the byte data of the actual file.
     *
     * @param input {@link Map} of {@link Object}, may be null
     * @return {@link Map} of {@link Object}, may be null
     */
    @Nullable
    public Map<String, Object> prepareByteArrayMap(@Nullable final Map<String, Object> input) {
        // && binds tighter than ||, so this reads as null input, or no placeholder, map or list
        // among the values; null input therefore comes back as null before any stream is opened.
        if (input == null || input.values().stream().noneMatch(v -> v instanceof String && ((String) v).matches("Flowy Cache File \\(ID: \\d+, Size: \\d+ B\\)"))
                && input.values().stream().noneMatch(v -> v instanceof Map)
                && input.values().stream().noneMatch(v -> v instanceof List)) {
            return input;
        }

        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : input.entrySet()) {
            Object val = entry.getValue();
            if (val instanceof String string && string.matches("Flowy Cache File \\(ID: \\d+, Size: \\d+ B\\)")) {
                CacheFile cacheFile = cacheFileService.getCacheFile(string);
                // A placeholder the service cannot resolve becomes a null value under the same key
                // rather than an error, so the key stays present.
                result.put(entry.getKey(), cacheFile == null ? null : cacheFile.getFile());
            } else if (val instanceof Map map) {
                result.put(entry.getKey(), this.prepareByteArrayMap(map));
            } else if (val instanceof List list) {
                result.put(entry.getKey(), this.prepareByteArrayList(list));
            } else {
                // A null value fails every instanceof test and is copied as null by this branch.
                result.put(entry.getKey(), entry.getValue());
            }
        }

        return result;
    }

    @Nullable
    private List<Object> prepareByteArrayList(@Nullable final List<Object> input) {
        // Same precedence as the map twin; the walkers only call this with a value that passed an
        // instanceof List test, so the null half of the guard is not reached from them.
        if (input == null || input.stream().noneMatch(v -> v instanceof String && ((String) v).matches("Flowy Cache File \\(ID: \\d+, Size: \\d+ B\\)"))
                && input.stream().noneMatch(v -> v instanceof Map)
                && input.stream().noneMatch(v -> v instanceof List)
        ) {
            return input;
        }

        ArrayList<Object> result = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            Object item = input.get(i);
            if (item instanceof String string && string.matches("Flowy Cache File \\(ID: \\d+, Size: \\d+ B\\)")) {
                CacheFile cacheFile = cacheFileService.getCacheFile(string);
                // Unresolved placeholders become null elements, so the list keeps its length and
                // every other element keeps its index.
                result.add(i, cacheFile == null ? null : cacheFile.getFile());
            } else if (item instanceof Map map) {
                result.add(i, this.prepareByteArrayMap(map));
            } else if (item instanceof List list) {
                result.add(i, this.prepareByteArrayList(list));
            } else {
                result.add(i, item);
            }
        }

        return result;
    }

}
