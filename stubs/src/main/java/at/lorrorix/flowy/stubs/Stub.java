// Stand-in for the remote services: the interface of one stand-in (stubs/, not the real service; see README.md).
package at.lorrorix.flowy.stubs;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stand-in for one remote service, mounted below a path prefix of the StubServer.
 */
public interface Stub {

    /** Answers the request, or returns false when the stand-in has no such endpoint (404). */
    boolean handle(StubExchange exchange) throws IOException;

    /** A small mutable map, for building JSON answers. */
    static Map<String, Object> map(final Object... keysAndValues) {
        final Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    /** Words of a text, the stand-ins' measure of "tokens". */
    static int words(final String text) {
        return text == null || text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }
}
