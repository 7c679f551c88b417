/*
 * Serves HTTP on an ephemeral loopback port through one handler that records each request and
 * routes it by method and path. The routes cover login, name-filtered lists, create, update,
 * module export and import, and the frontend setting. State lives in memory: the recorded
 * requests, the resources per path and the last frontend values. Tests seed resources with add and
 * clear everything with reset. The list, create and update routes answer only for paths that add
 * has seeded, since each checks resources.containsKey. Every answer passes through success or
 * error, which wrap it in the status envelope and close the exchange.
 */
package at.lorrorix.flowy.cli.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An HTTP server on a free localhost port that answers the calls of the CLI as admin's endpoints
 * do: bodies wrapped in FlowyResponse ({status, statusCode, statusText, data}), lists as
 * PageResponse ({meta, items}), the x-auth-token from /login required on every other call.
 */
final class FakeAdmin implements AutoCloseable {

    /**
     * The only credentials login accepts; the tests also put them into the properties bean.
     */
    static final String EMAIL = "admin@flowy.at";
    static final String PASSWORD = "admin-secret";
    /**
     * Returned by login and compared exactly with x-auth-token on every other request.
     */
    static final String TOKEN = "token-4711";

    /**
     * One received request: query is the raw, undecoded string; token and contentType are null
     * when the header is absent; body is decoded as UTF-8.
     */
    record Request(String method, String path, String query, String token, String contentType, String body) {
    }

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final HttpServer server;
    /**
     * incrementAndGet runs before use, so created ids start at 101; seeded resources keep their
     * own ids, and reset leaves this counter alone.
     */
    private final AtomicLong ids = new AtomicLong(100);

    /**
     * Written on the server's thread and read by the test thread after execute returns.
     */
    final List<Request> requests = new CopyOnWriteArrayList<>();
    /** Stored resources per resource path, e.g. "/validation-rule" or "/module". */
    final Map<String, List<ObjectNode>> resources = new LinkedHashMap<>();
    /**
     * Holds the values of the latest PUT to the frontend setting; each PUT empties and refills it.
     */
    final ObjectNode frontendSetting = objectMapper.createObjectNode();

    FakeAdmin() throws IOException {
        // Port 0 lets the system choose a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A single context on "/" receives every path; routing happens in handle.
        server.createContext("/", this::handle);
        server.start();
    }

    String baseUrl() {
        // Read after binding, so it is the port the system actually chose.
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * Does not reset ids, so created ids keep growing across tests.
     */
    void reset() {
        requests.clear();
        resources.clear();
        frontendSetting.removeAll();
    }

    ObjectNode add(final String resourcePath, final String json) throws IOException {
        // The JSON must be an object, or the cast throws.
        final ObjectNode resource = (ObjectNode) objectMapper.readTree(json);
        resources.computeIfAbsent(resourcePath, path -> new ArrayList<>()).add(resource);
        return resource;
    }

    @Override
    public void close() {
        // Delay 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        // The body is read before routing, so even rejected requests are recorded with it.
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final Request request = new Request(method, path, exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders().getFirst("x-auth-token"),
                exchange.getRequestHeaders().getFirst("Content-Type"), body);
        // Recorded before the token check, so tests also see calls that were refused.
        requests.add(request);

        try {
            // Order matters: login is the only route without a token, and the token check comes
            // before every other route.
            if ("POST".equals(method) && "/login".equals(path)) {
                login(exchange, body);
            } else if (!TOKEN.equals(request.token())) {
                error(exchange, 401, "UNAUTHORIZED", "Full authentication is required to access this resource");
            } else if ("PUT".equals(method) && "/global-setting/frontend".equals(path)) {
                updateFrontendSetting(exchange, request);
            } else if ("POST".equals(method) && "/module/import".equals(path)) {
                importModule(exchange, request);
            } else if ("GET".equals(method) && path.matches("/module/\\d+/export")) {
                // "/module/3/export".split("/") gives "", "module", "3", "export", so index 2
                // holds the id.
                exportModule(exchange, Long.parseLong(path.split("/")[2]));
            } else if ("GET".equals(method) && resources.containsKey(path)) {
                list(exchange, path, request.query());
            } else if ("POST".equals(method) && resources.containsKey(path)) {
                create(exchange, path, body);
            } else if ("PUT".equals(method) && path.matches("/[a-z-]+/\\d+") && resources.containsKey(parent(path))) {
                update(exchange, parent(path), Long.parseLong(path.substring(path.lastIndexOf('/') + 1)), body);
            } else {
                error(exchange, 404, "NOT_FOUND", "No endpoint " + method + " " + path);
            }
        } catch (RuntimeException exception) {
            // Catches the IllegalArgumentException from require or filePart, and a
            // ClassCastException when a body isn't a JSON object; each becomes a 400 with the
            // exception's message as statusText.
            error(exchange, 400, "BAD_REQUEST", exception.getMessage());
        }
    }

    /** LoginController: LoginRequest {email, password} gives a UserAuthToken. */
    private void login(final HttpExchange exchange, final String body) throws IOException {
        // path() gives a missing node whose asText is "", so an absent field fails the comparison
        // instead of throwing.
        final JsonNode loginRequest = objectMapper.readTree(body);
        if (!EMAIL.equals(loginRequest.path("email").asText()) || !PASSWORD.equals(loginRequest.path("password").asText())) {
            error(exchange, 401, "UNAUTHORIZED", "Bad credentials");
            return;
        }
        final ObjectNode user = objectMapper.createObjectNode();
        // authToken carries the token the client must send back in x-auth-token.
        user.put("id", 1).put("email", EMAIL).put("authToken", TOKEN).put("twoFactorAuth", false);
        success(exchange, user);
    }

    /** GET with ?name= gives a PageResponse of the resources whose name contains it. */
    private void list(final HttpExchange exchange, final String path, final String query) throws IOException {
        // Null when the query has no name parameter; then every stored entry is listed.
        final String name = queryParameter(query, "name");
        final ArrayNode items = objectMapper.createArrayNode();
        resources.get(path).stream()
                .filter(resource -> name == null || resource.path("name").asText().toLowerCase().contains(name.toLowerCase()))
                .forEach(items::add);
        final ObjectNode page = objectMapper.createObjectNode();
        // Always one page: totalPages is 0 when nothing matched and 1 otherwise.
        page.putObject("meta").put("pageNumber", 1).put("totalPages", items.isEmpty() ? 0 : 1).put("totalItems", items.size());
        page.set("items", items);
        success(exchange, page);
    }

    private void create(final HttpExchange exchange, final String path, final String body) throws IOException {
        final ObjectNode request = (ObjectNode) objectMapper.readTree(body);
        require(request, "name");
        // The copy gets a fresh id, which overwrites any id the body carried.
        final ObjectNode created = request.deepCopy();
        created.put("id", ids.incrementAndGet());
        resources.get(path).add(created);
        success(exchange, created);
    }

    private void update(final HttpExchange exchange, final String path, final long id, final String body) throws IOException {
        final ObjectNode request = (ObjectNode) objectMapper.readTree(body);
        require(request, "name");
        final List<ObjectNode> stored = resources.get(path);
        // Linear search by id; the whole entry is replaced, so fields missing from the body are
        // dropped.
        for (int i = 0; i < stored.size(); i++) {
            if (stored.get(i).path("id").asLong() == id) {
                final ObjectNode updated = request.deepCopy();
                // The id from the path wins over any id in the body.
                updated.put("id", id);
                stored.set(i, updated);
                success(exchange, updated);
                return;
            }
        }
        error(exchange, 404, "NOT_FOUND", "Resource %d was not found".formatted(id));
    }

    /** ModuleExportResult: the ModuleImport shape (name, version, descriptions, resources) plus notExported. */
    private void exportModule(final HttpExchange exchange, final long id) throws IOException {
        // Looks only in "/module"; an unknown id gives 404.
        final ObjectNode module = resources.getOrDefault("/module", List.of()).stream()
                .filter(resource -> resource.path("id").asLong() == id)
                .findFirst()
                .orElse(null);
        if (module == null) {
            error(exchange, 404, "NOT_FOUND", "Module %d was not found".formatted(id));
            return;
        }
        final ObjectNode export = objectMapper.createObjectNode();
        export.put("name", module.path("name").asText()).put("version", module.path("version").asText());
        export.putArray("descriptions");
        final ObjectNode resourcesExport = export.putObject("resources");
        resourcesExport.putArray("processes");
        // Fixed content, the same for every module: one validation rule named "customer" with
        // empty fields.
        resourcesExport.putArray("validationRules").addObject().put("name", "customer").putArray("fields");
        export.putArray("notExported");
        success(exchange, export);
    }

    /** Multipart part "file" with a ModuleImport JSON; answers a ResourceImportResult per module. */
    private void importModule(final HttpExchange exchange, final Request request) throws IOException {
        // Only multipart requests are accepted; a missing Content-Type also gives 415.
        if (request.contentType() == null || !request.contentType().startsWith("multipart/form-data")) {
            error(exchange, 415, "UNSUPPORTED_MEDIA_TYPE", "Content type " + request.contentType() + " not supported");
            return;
        }
        // The file part must parse as JSON and carry name, version and resources.
        final JsonNode moduleImport = objectMapper.readTree(filePart(request));
        require(moduleImport, "name");
        require(moduleImport, "version");
        require(moduleImport, "resources");
        final ArrayNode results = objectMapper.createArrayNode();
        final ObjectNode result = results.addObject();
        // isExist is true when a seeded module has the same name.
        result.put("name", moduleImport.get("name").asText()).put("type", "MODULE")
                .put("isExist", resources.getOrDefault("/module", List.of()).stream()
                        .anyMatch(module -> module.path("name").asText().equals(moduleImport.get("name").asText())))
                .put("hasPermission", true);
        result.putArray("conflicts");
        result.putArray("missedRequiredResources");
        success(exchange, results);
    }

    /** GlobalSettingRequest {values: FrontendGlobalSettingValues} gives a GlobalSettingFull. */
    private void updateFrontendSetting(final HttpExchange exchange, final Request request) throws IOException {
        // Only JSON bodies are accepted; a missing Content-Type also gives 415.
        if (request.contentType() == null || !request.contentType().startsWith("application/json")) {
            error(exchange, 415, "UNSUPPORTED_MEDIA_TYPE", "Content type " + request.contentType() + " not supported");
            return;
        }
        // A body without "values" gives null here, which require turns into a 400.
        final JsonNode values = objectMapper.readTree(request.body()).get("values");
        require(values, "baseUrlRest");
        require(values, "setPasswordUrl");
        // removeAll before setAll replaces the earlier keys instead of merging with them.
        frontendSetting.removeAll();
        frontendSetting.setAll((ObjectNode) values);
        final ObjectNode setting = objectMapper.createObjectNode();
        // modifiedOn is the current epoch time in milliseconds, so it differs between calls.
        setting.put("id", 3).put("type", "FRONTEND").put("modifiedOn", System.currentTimeMillis());
        setting.set("values", frontendSetting.deepCopy());
        success(exchange, setting);
    }

    private String filePart(final Request request) {
        // For "multipart/form-data; boundary=abc" this gives "--abc"; quotes around the value are
        // stripped.
        final String boundary = "--" + request.contentType().replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (final String part : request.body().split(boundary)) {
            final int headerEnd = part.indexOf("\r\n\r\n");
            // headerEnd > 0 skips pieces without a header block, such as the text before the first
            // boundary and the trailing "--".
            if (headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"file\"")) {
                // Content runs up to the last CRLF, which stands before the next boundary:
                // "h\r\n\r\n{json}\r\n" gives "{json}".
                return part.substring(headerEnd + 4, part.lastIndexOf("\r\n"));
            }
        }
        throw new IllegalArgumentException("Required part 'file' is not present.");
    }

    private static void require(final JsonNode node, final String field) {
        // Blank means absent, JSON null, or text that is empty or whitespace; numbers, arrays and
        // objects pass.
        if (node == null || node.path(field).isMissingNode() || node.path(field).isNull()
                || (node.path(field).isTextual() && node.path(field).asText().isBlank())) {
            throw new IllegalArgumentException(field + ": must not be blank");
        }
    }

    private static String parent(final String path) {
        // "/validation-rule/7" gives "/validation-rule".
        return path.substring(0, path.lastIndexOf('/'));
    }

    private static String queryParameter(final String query, final String name) {
        if (query == null) {
            return null;
        }
        // The first matching name wins; names compare undecoded, values are URL-decoded, and a
        // parameter without '=' gives "".
        for (final String parameter : query.split("&")) {
            final String[] nameValue = parameter.split("=", 2);
            if (name.equals(nameValue[0])) {
                return nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    private void success(final HttpExchange exchange, final JsonNode data) throws IOException {
        final ObjectNode response = objectMapper.createObjectNode();
        // On success statusText is null and data carries the payload.
        response.put("status", "SUCCESS").put("statusCode", "OK").putNull("statusText");
        response.set("data", data);
        send(exchange, 200, response);
    }

    private void error(final HttpExchange exchange, final int code, final String statusCode, final String text) throws IOException {
        final ObjectNode response = objectMapper.createObjectNode();
        // On error data is null and statusText carries the message.
        response.put("status", "FAILED").put("statusCode", statusCode).put("statusText", text).putNull("data");
        send(exchange, code, response);
    }

    private void send(final HttpExchange exchange, final int code, final JsonNode body) throws IOException {
        final byte[] bytes = objectMapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // bytes.length is always positive because the body is a JSON object; to HttpServer a
        // length of 0 would mean a chunked response.
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
