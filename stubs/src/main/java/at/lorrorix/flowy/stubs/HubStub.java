// Stand-in for the module hub (stubs/, not the real service; see README.md).
package at.lorrorix.flowy.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import static at.lorrorix.flowy.stubs.Stub.map;

/**
 * Stands in for the Flowy module hub (the base URL of a FLOWY process credential) as admin's
 * HubService calls it: login, upload-module (multipart "file" holding a module export),
 * search-modules, module (by id or name), review (create and list). The hub answers like a Flowy
 * REST trigger: {status, statusCode, statusText, data: {eventId, body}}. Modules and reviews are kept
 * in memory; every call but login needs Basic auth (username, API key). A module uploaded again
 * under the same name replaces the stored export and keeps its id.
 */
public final class HubStub implements Stub {

    private final Map<Long, Map<String, Object>> modules = new LinkedHashMap<>();
    private final List<Map<String, Object>> reviews = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong();
    private final AtomicLong events = new AtomicLong();

    @Override
    public synchronized boolean handle(final StubExchange exchange) throws IOException {
        final String path = exchange.path();
        final String method = exchange.method();
        if (path.equals("/login") && "POST".equals(method)) {
            final var login = exchange.json();
            if (isBlank(login.get("email")) || isBlank(login.get("apiKey"))) {
                fail(exchange, 401, "UNAUTHORIZED", "email and apiKey are required");
            } else {
                ok(exchange, map("token", login.get("email") + ":" + Integer.toHexString(login.get("apiKey").hashCode())));
            }
            return true;
        }
        final String[] basic = exchange.basic();
        if (basic == null || basic[0].isBlank() || basic[1].isBlank()) {
            fail(exchange, 401, "UNAUTHORIZED", "Basic authentication is required");
            return true;
        }
        final var query = exchange.query();
        if (path.equals("/upload-module") && "POST".equals(method)) {
            upload(exchange, basic[0]);
        } else if (path.equals("/search-modules") && "GET".equals(method)) {
            final String name = query.get("name");
            ok(exchange, page(modules.values().stream()
                    .filter(m -> name == null || ((String) m.get("name")).toLowerCase().contains(name.toLowerCase()))
                    .map(m -> map("id", m.get("id"), "name", m.get("name"), "version", m.get("version"),
                            "descriptions", m.get("descriptions"), "is_contains_plugin", m.get("is_contains_plugin")))
                    .toList(), query));
        } else if (path.equals("/module") && "GET".equals(method)) {
            final var module = query.containsKey("id") ? modules.get(Long.valueOf(query.get("id")))
                    : modules.values().stream().filter(m -> m.get("name").equals(query.get("name"))).findFirst().orElse(null);
            if (module == null) {
                fail(exchange, 404, "NOT_FOUND", "Module was not found");
            } else {
                ok(exchange, module.get("export"));
            }
        } else if (path.equals("/review") && "POST".equals(method)) {
            final var review = exchange.json();
            final Object moduleId = review.get("moduleId");
            final Object rating = review.get("rating");
            if (moduleId == null || !modules.containsKey(((Number) moduleId).longValue())) {
                fail(exchange, 404, "NOT_FOUND", "Module was not found");
            } else if (rating != null && (((Number) rating).intValue() < 1 || ((Number) rating).intValue() > 5)) {
                fail(exchange, 400, "BAD_REQUEST", "rating must be between 1 and 5");
            } else {
                final String now = OffsetDateTime.now().toString();
                final var stored = map("id", ids.incrementAndGet(), "body", review.get("body"), "title", review.get("title"),
                        "rating", rating, "module_id", ((Number) moduleId).longValue(), "created_by", review.get("userId"),
                        "created_on", now, "modified_on", now);
                reviews.add(stored);
                ok(exchange, stored);
            }
        } else if (path.equals("/review") && "GET".equals(method)) {
            final Long moduleId = query.containsKey("id") ? Long.valueOf(query.get("id")) : null;
            ok(exchange, page(reviews.stream().filter(r -> Objects.equals(r.get("module_id"), moduleId)).toList(), query));
        } else {
            return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void upload(final StubExchange exchange, final String user) throws IOException {
        final byte[] file = filePart(exchange.header("Content-Type"), exchange.body());
        if (file == null) {
            fail(exchange, 400, "BAD_REQUEST", "The multipart form field \"file\" is missing");
            return;
        }
        final Map<String, Object> export = StubExchange.JSON.readValue(file, LinkedHashMap.class);
        export.remove("notExported");
        final String name = (String) export.get("name");
        if (isBlank(name)) {
            fail(exchange, 400, "BAD_REQUEST", "The module has no name");
            return;
        }
        final var resources = (Map<String, Object>) export.getOrDefault("resources", Map.of());
        final Object plugins = resources.get("plugins");
        final var existing = modules.values().stream().filter(m -> m.get("name").equals(name)).findFirst();
        final long id = existing.map(m -> (Long) m.get("id")).orElseGet(ids::incrementAndGet);
        final var module = map("id", id, "name", name, "version", export.get("version"),
                "descriptions", export.getOrDefault("descriptions", List.of()),
                "is_contains_plugin", plugins instanceof List<?> list && !list.isEmpty(), "created_by", user, "export", export);
        modules.put(id, module);
        ok(exchange, map("id", id, "name", name, "version", export.get("version")));
    }

    /** The content of the multipart part named "file", or null. */
    private static byte[] filePart(final String contentType, final byte[] body) {
        final int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        final String boundary = "--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body
        final String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(boundary); start >= 0; ) {
            final int next = text.indexOf(boundary, start + boundary.length());
            if (next < 0) {
                break;
            }
            final String part = text.substring(start + boundary.length(), next);
            final int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0 && part.substring(0, headersEnd).contains("name=\"file\"")) {
                final String content = part.substring(headersEnd + 4, part.length() - 2); // drop the CRLF before the boundary
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next;
        }
        return null;
    }

    private static Map<String, Object> page(final List<Map<String, Object>> all, final Map<String, String> query) {
        final int size = Math.max(1, Integer.parseInt(query.getOrDefault("size", "500")));
        final int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        final int from = Math.min(all.size(), (page - 1) * size);
        return map("meta", map("pageNumber", page, "totalItems", all.size(), "totalPages", (all.size() + size - 1) / size),
                "items", all.subList(from, Math.min(all.size(), from + size)));
    }

    private void ok(final StubExchange exchange, final Object body) throws IOException {
        exchange.json(200, map("status", "SUCCESS", "statusCode", "OK", "statusText", "OK",
                "data", map("eventId", events.incrementAndGet(), "body", body)));
    }

    private static void fail(final StubExchange exchange, final int status, final String code, final String text) throws IOException {
        exchange.json(status, map("status", "FAILED", "statusCode", code, "statusText", text, "data", null));
    }

    private static boolean isBlank(final Object value) {
        return value == null || value.toString().isBlank();
    }
}
