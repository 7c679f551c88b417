// Stand-in for the remote services: one request to a stand-in (stubs/, not the real service; see README.md).
package at.lorrorix.flowy.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to a stand-in, with helpers to read it (path below the stand-in's prefix, query,
 * form, JSON, Basic/Bearer credentials) and to answer it.
 */
public final class StubExchange {

    static final ObjectMapper JSON = new ObjectMapper();

    private final HttpExchange exchange;
    private final String prefix;
    private byte[] body;
    private boolean answered;

    StubExchange(final HttpExchange exchange, final String prefix) {
        this.exchange = exchange;
        this.prefix = prefix;
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    /** The path below the stand-in's prefix, e.g. "/chat.postMessage". */
    public String path() {
        final String raw = exchange.getRequestURI().getRawPath();
        return decode(raw.substring(Math.min(prefix.length(), raw.length())));
    }

    /** The base URL of this stand-in as the caller addressed it (for links in answers). */
    public String baseUrl() {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + prefix;
    }

    public String header(final String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** First value of each query parameter. */
    public Map<String, String> query() {
        return parseForm(exchange.getRequestURI().getRawQuery());
    }

    public byte[] body() throws IOException {
        if (body == null) {
            body = exchange.getRequestBody().readAllBytes();
        }
        return body;
    }

    public String bodyText() throws IOException {
        return new String(body(), StandardCharsets.UTF_8);
    }

    public Map<String, String> form() throws IOException {
        return parseForm(bodyText());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> json() throws IOException {
        final byte[] bytes = body();
        return bytes.length == 0 ? new LinkedHashMap<>() : JSON.readValue(bytes, LinkedHashMap.class);
    }

    /** The token of an "Authorization: Bearer ..." header, or null. */
    public String bearer() {
        final String authorization = header("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
    }

    /** User and password of an "Authorization: Basic ..." header, or null. */
    public String[] basic() {
        final String authorization = header("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        final String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        final int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    public void json(final int status, final Object value) throws IOException {
        send(status, "application/json", value == null ? new byte[0] : JSON.writeValueAsBytes(value));
    }

    public void xml(final int status, final String xml) throws IOException {
        send(status, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    public void noContent() throws IOException {
        send(204, null, null);
    }

    public void setHeader(final String name, final String value) {
        exchange.getResponseHeaders().set(name, value);
    }

    boolean answered() {
        return answered;
    }

    private void send(final int status, final String contentType, final byte[] bytes) throws IOException {
        answered = true;
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (bytes == null || bytes.length == 0) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    static Map<String, String> parseForm(final String raw) {
        final Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (final String pair : raw.split("&")) {
            final int eq = pair.indexOf('=');
            final String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            result.putIfAbsent(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return result;
    }

    private static String decode(final String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
