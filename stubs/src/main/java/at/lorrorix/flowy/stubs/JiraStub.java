// Stand-in for the Jira Cloud REST API (stubs/, not the real service; see README.md).
package at.lorrorix.flowy.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static at.lorrorix.flowy.stubs.Stub.map;

/**
 * Stands in for the Jira Cloud REST API v3 (https://&lt;site&gt;.atlassian.net/rest/api/3) as core's Jira
 * client calls it: myself, issue create / get / update / transitions / comment / attachments,
 * search/jql (clauses "field = value" joined by AND), user search and user create. Issues, users
 * and comments are kept in memory; Basic auth (email, API token) is required. Transitions: 11 To
 * Do, 21 In Progress, 31 Done.
 */
public final class JiraStub implements Stub {

    private static final Pattern ISSUE = Pattern.compile("/rest/api/3/issue/([^/]+)(/(transitions|comment|attachments))?");
    private static final Map<String, String> TRANSITIONS = Map.of("11", "To Do", "21", "In Progress", "31", "Done");

    private final Map<String, Map<String, Object>> issues = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> projectCounters = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> usersByEmail = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(10000);

    /** An issue by key, or null. */
    public Map<String, Object> issue(final String key) {
        return issues.get(key);
    }

    @Override
    public synchronized boolean handle(final StubExchange exchange) throws IOException {
        final String path = exchange.path();
        final String method = exchange.method();
        final String[] basic = exchange.basic();
        if (!path.startsWith("/rest/api/3/")) {
            return false;
        }
        // Any non-blank email and token pass here, unlike Jira, which checks that the API token
        // belongs to the account. The /myself call then answers with a user made up on first sight
        // from that email.
        if (basic == null || basic[0].isBlank() || basic[1].isBlank()) {
            exchange.json(401, errors("Client must be authenticated to access this resource."));
            return true;
        }
        final Matcher issue = ISSUE.matcher(path);
        if (path.equals("/rest/api/3/myself") && "GET".equals(method)) {
            exchange.json(200, user(basic[0]));
        } else if (path.equals("/rest/api/3/issue") && "POST".equals(method)) {
            createIssue(exchange);
        } else if (path.equals("/rest/api/3/search/jql") && "GET".equals(method)) {
            search(exchange);
        } else if (path.equals("/rest/api/3/user/search") && "GET".equals(method)) {
            final String query = exchange.query().getOrDefault("query", "").toLowerCase();
            exchange.json(200, usersByEmail.values().stream()
                    .filter(u -> ((String) u.get("emailAddress")).toLowerCase().contains(query)
                            || ((String) u.get("displayName")).toLowerCase().contains(query))
                    .toList());
        } else if (path.equals("/rest/api/3/user") && "POST".equals(method)) {
            final String email = (String) exchange.json().get("emailAddress");
            if (email == null || !email.contains("@")) {
                exchange.json(400, errors("emailAddress is required."));
            } else if (usersByEmail.containsKey(email)) {
                exchange.json(400, errors("A user with email " + email + " already exists."));
            } else {
                exchange.json(201, user(email));
            }
        } else if (issue.matches()) {
            final var found = issues.get(issue.group(1));
            if (found == null) {
                exchange.json(404, errors("Issue does not exist or you do not have permission to see it."));
            } else if (issue.group(3) == null && "GET".equals(method)) {
                exchange.json(200, select(found, exchange.query().get("fields")));
            } else if (issue.group(3) == null && "PUT".equals(method)) {
                update(exchange, found);
            } else if ("transitions".equals(issue.group(3)) && "POST".equals(method)) {
                transition(exchange, found);
            } else if ("comment".equals(issue.group(3)) && "POST".equals(method)) {
                comment(exchange, found, basic[0]);
            } else if ("attachments".equals(issue.group(3)) && "POST".equals(method)) {
                attach(exchange, found, basic[0]);
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void createIssue(final StubExchange exchange) throws IOException {
        final var fields = (Map<String, Object>) exchange.json().getOrDefault("fields", Map.of());
        final var project = (Map<String, Object>) fields.get("project");
        final var errors = new LinkedHashMap<String, Object>();
        if (project == null || project.get("key") == null) {
            errors.put("project", "Specify a valid project ID or key");
        }
        if (fields.get("issuetype") == null) {
            errors.put("issuetype", "Specify an issue type");
        }
        if (fields.get("summary") == null || ((String) fields.get("summary")).isBlank()) {
            errors.put("summary", "You must specify a summary of the issue.");
        }
        if (!errors.isEmpty()) {
            exchange.json(400, map("errorMessages", List.of(), "errors", errors));
            return;
        }
        // Any project key is accepted and gets its own counter from 1, so the first issue of
        // project ABC becomes ABC-1. Jira instead rejects a project that does not exist.
        final String projectKey = (String) project.get("key");
        final String key = projectKey + "-" + projectCounters.computeIfAbsent(projectKey, p -> new AtomicLong()).incrementAndGet();
        final String id = String.valueOf(ids.incrementAndGet());
        final String self = exchange.baseUrl() + "/rest/api/3/issue/" + id;
        final var stored = new LinkedHashMap<String, Object>(fields);
        stored.put("status", map("name", "To Do"));
        stored.put("created", OffsetDateTime.now().toString());
        stored.put("updated", stored.get("created"));
        stored.put("comment", map("comments", new ArrayList<>(), "total", 0));
        stored.put("attachment", new ArrayList<>());
        stored.putIfAbsent("labels", new ArrayList<>());
        issues.put(key, map("id", id, "key", key, "self", self, "fields", stored));
        exchange.json(201, map("id", id, "key", key, "self", self));
    }

    /** Applies "fields" (set) and "update" operations (set / add / remove). */
    @SuppressWarnings("unchecked")
    private void update(final StubExchange exchange, final Map<String, Object> issue) throws IOException {
        final var body = exchange.json();
        final var fields = (Map<String, Object>) issue.get("fields");
        if (body.get("fields") instanceof Map<?, ?> set) {
            fields.putAll((Map<String, Object>) set);
        }
        if (body.get("update") instanceof Map<?, ?> update) {
            ((Map<String, Object>) update).forEach((field, operations) -> {
                for (final var operation : (List<Map<String, Object>>) operations) {
                    if (operation.containsKey("set")) {
                        final Object value = operation.get("set");
                        if (fields.get(field) instanceof List<?> && !(value instanceof List<?>)) {
                            ((List<Object>) fields.computeIfAbsent(field, f -> new ArrayList<>())).add(value);
                        } else {
                            fields.put(field, value);
                        }
                    }
                    if (operation.containsKey("add")) {
                        final var list = (List<Object>) fields.computeIfAbsent(field, f -> new ArrayList<>());
                        if (!list.contains(operation.get("add"))) {
                            list.add(operation.get("add"));
                        }
                    }
                    if (operation.containsKey("remove") && fields.get(field) instanceof List<?> list) {
                        list.remove(operation.get("remove"));
                    }
                }
            });
        }
        fields.put("updated", OffsetDateTime.now().toString());
        exchange.noContent();
    }

    @SuppressWarnings("unchecked")
    private void transition(final StubExchange exchange, final Map<String, Object> issue) throws IOException {
        final var transition = (Map<String, Object>) exchange.json().get("transition");
        final String id = transition == null ? null : String.valueOf(transition.get("id"));
        // Ids 11, 21 and 31 are fixed and accepted from any current status, unlike Jira, where the
        // valid ids come from the issue's workflow and status. A GET on transitions is not served
        // and falls through as unhandled, where Jira would list the available transitions.
        if (!TRANSITIONS.containsKey(id)) {
            exchange.json(400, errors("Transition id '" + id + "' is not valid for this issue."));
            return;
        }
        ((Map<String, Object>) issue.get("fields")).put("status", map("name", TRANSITIONS.get(id)));
        exchange.noContent();
    }

    @SuppressWarnings("unchecked")
    private void comment(final StubExchange exchange, final Map<String, Object> issue, final String author) throws IOException {
        final var body = exchange.json().get("body");
        // Any JSON object passes as a comment body, unlike Jira's v3 API, which expects an
        // Atlassian Document Format document.
        if (!(body instanceof Map<?, ?>)) {
            exchange.json(400, map("errorMessages", List.of(), "errors", map("comment", "Comment body can not be empty!")));
            return;
        }
        final var comments = (Map<String, Object>) ((Map<String, Object>) issue.get("fields")).get("comment");
        final var list = (List<Object>) comments.get("comments");
        final String id = String.valueOf(ids.incrementAndGet());
        final var comment = map("id", id, "self", issue.get("self") + "/comment/" + id, "author", user(author),
                "body", body, "created", OffsetDateTime.now().toString());
        list.add(comment);
        comments.put("total", list.size());
        exchange.json(201, comment);
    }

    /** Reads the multipart "file" part; needs the X-Atlassian-Token header like Jira's XSRF check. */
    @SuppressWarnings("unchecked")
    private void attach(final StubExchange exchange, final Map<String, Object> issue, final String author) throws IOException {
        if (!"no-check".equals(exchange.header("X-Atlassian-Token"))) {
            exchange.json(403, errors("XSRF check failed"));
            return;
        }
        final String contentType = exchange.header("Content-Type");
        final int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (boundaryAt < 0) {
            exchange.json(400, errors("Expected a multipart request"));
            return;
        }
        final String boundary = "--" + contentType.substring(boundaryAt + 9).replace("\"", "").split(";")[0];
        // ISO-8859-1 keeps one char per byte, so the part content comes back byte for byte
        final String raw = new String(exchange.body(), StandardCharsets.ISO_8859_1);
        final var attachments = new ArrayList<Map<String, Object>>();
        for (final String part : raw.split(Pattern.quote(boundary))) {
            final int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.contains("name=\"file\"")) {
                continue;
            }
            final String headers = part.substring(0, headerEnd);
            final Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            final Matcher type = Pattern.compile("(?i)Content-Type:\\s*([^\\r\\n]+)").matcher(headers);
            final String content = part.substring(headerEnd + 4, part.length() - 2);
            final String id = String.valueOf(ids.incrementAndGet());
            attachments.add(map("id", id, "self", exchange.baseUrl() + "/rest/api/3/attachment/" + id,
                    "filename", filename.find() ? filename.group(1) : "file",
                    "size", content.getBytes(StandardCharsets.ISO_8859_1).length,
                    "mimeType", type.find() ? type.group(1).trim() : "application/octet-stream",
                    "author", user(author), "created", OffsetDateTime.now().toString()));
        }
        if (attachments.isEmpty()) {
            exchange.json(400, errors("No file part named 'file'"));
            return;
        }
        ((List<Object>) ((Map<String, Object>) issue.get("fields")).get("attachment")).addAll(attachments);
        exchange.json(200, attachments);
    }

    @SuppressWarnings("unchecked")
    private void search(final StubExchange exchange) throws IOException {
        final var query = exchange.query();
        final String jql = query.get("jql");
        if (jql == null || jql.isBlank()) {
            exchange.json(400, errors("The JQL query is required."));
            return;
        }
        final var clauses = new ArrayList<String[]>();
        // Only AND-joined "field = value" clauses are parsed and any ORDER BY part is dropped,
        // with results always sorted by ascending id. Jira's JQL also has OR, other operators and
        // ORDER BY.
        for (final String clause : jql.split("(?i)\\s+order\\s+by\\s+")[0].split("(?i)\\s+and\\s+")) {
            final String[] parts = clause.split("=", 2);
            if (parts.length != 2) {
                exchange.json(400, errors("Error in the JQL Query: '" + clause.trim() + "' is not a 'field = value' clause."));
                return;
            }
            clauses.add(new String[]{parts[0].trim().toLowerCase(), parts[1].trim().replaceAll("^[\"']|[\"']$", "")});
        }
        final var found = issues.values().stream()
                .filter(issue -> clauses.stream().allMatch(c -> matches(issue, c[0], c[1])))
                .sorted((a, b) -> Long.compare(Long.parseLong((String) a.get("id")), Long.parseLong((String) b.get("id"))))
                .toList();
        final int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 50;
        // The page token is a plain offset, unlike Jira, whose nextPageToken is opaque. For
        // example, maxResults 50 over 120 matches gives the token 50, then 100, and the third page
        // is marked isLast.
        final int start = query.containsKey("nextPageToken") ? Integer.parseInt(query.get("nextPageToken")) : 0;
        final var page = found.subList(Math.min(start, found.size()), Math.min(start + max, found.size()))
                .stream().map(i -> select(i, query.get("fields"))).toList();
        final var result = map("issues", page, "isLast", start + max >= found.size());
        if (start + max < found.size()) {
            result.put("nextPageToken", String.valueOf(start + max));
        }
        exchange.json(200, result);
    }

    @SuppressWarnings("unchecked")
    private static boolean matches(final Map<String, Object> issue, final String field, final String value) {
        final var fields = (Map<String, Object>) issue.get("fields");
        return switch (field) {
            case "key", "issuekey" -> value.equalsIgnoreCase((String) issue.get("key"));
            case "project" -> value.equalsIgnoreCase((String) ((Map<String, Object>) fields.get("project")).get("key"));
            case "status" -> value.equalsIgnoreCase((String) ((Map<String, Object>) fields.get("status")).get("name"));
            case "issuetype", "type" -> value.equalsIgnoreCase((String) ((Map<String, Object>) fields.get("issuetype")).get("name"));
            case "labels" -> fields.get("labels") instanceof List<?> labels && labels.contains(value);
            case "assignee" -> fields.get("assignee") instanceof Map<?, ?> a && value.equals(a.get("accountId"));
            default -> value.equals(String.valueOf(fields.get(field)));
        };
    }

    /** The issue with only the named fields ("*all" or none: every field). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> select(final Map<String, Object> issue, final String fieldList) {
        // Only plain field names and *all are understood, unlike Jira, which also accepts
        // *navigable and names prefixed with a minus to exclude a field.
        if (fieldList == null || fieldList.isBlank() || fieldList.contains("*all")) {
            return issue;
        }
        final var wanted = Arrays.stream(fieldList.split(",")).map(String::trim).toList();
        final var fields = new LinkedHashMap<String, Object>();
        ((Map<String, Object>) issue.get("fields")).forEach((k, v) -> {
            if (wanted.contains(k)) {
                fields.put(k, v);
            }
        });
        final var result = new LinkedHashMap<>(issue);
        result.put("fields", fields);
        return result;
    }

    /** The user with this email, created on first sight (the account id is derived from the email). */
    private Map<String, Object> user(final String email) {
        // Account ids are built from the hash of the lowercased email, unlike Jira's opaque
        // account ids. Emails that differ only in case are stored as two users that share one
        // account id.
        return usersByEmail.computeIfAbsent(email, e -> map(
                "accountId", "acc-" + Integer.toHexString(e.toLowerCase().hashCode()),
                "emailAddress", e, "displayName", e.contains("@") ? e.substring(0, e.indexOf('@')) : e,
                "active", true, "locale", "en_US", "accountType", "atlassian"));
    }

    private static Map<String, Object> errors(final String message) {
        return map("errorMessages", List.of(message), "errors", map());
    }
}
