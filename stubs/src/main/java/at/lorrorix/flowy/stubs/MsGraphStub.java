// Stand-in for Microsoft Graph and the Microsoft identity platform token endpoint (stubs/, not the real service; see README.md).
package at.lorrorix.flowy.stubs;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import static at.lorrorix.flowy.stubs.Stub.map;

/**
 * Stands in for Microsoft Graph v1.0 (https://graph.microsoft.com/v1.0) and the Microsoft identity
 * platform token endpoint (https://login.microsoftonline.com), as MsGraphApiAuthService,
 * MsTeamsSender and OutlookCalendar call them: the client credentials grant, channel messages
 * (send), chat messages (fetch, paged) and a user's calendar events (list, create, update, delete).
 * Graph calls need a token this stand-in issued. Channel and chat ids are both Graph thread ids
 * ("19:...@thread..."), so messages sent to a channel are fetched under the same id.
 */
public final class MsGraphStub implements Stub {

    private static final Pattern TOKEN = Pattern.compile("/([^/]+)/oauth2/v2\\.0/token");
    private static final Pattern CHANNEL_MESSAGES = Pattern.compile("/teams/([^/]+)/channels/([^/]+)/messages");
    private static final Pattern CHAT_MESSAGES = Pattern.compile("/chats/([^/]+)/messages");
    private static final Pattern EVENTS = Pattern.compile("/users/([^/]+)/(calendar|calendars/([^/]+))/events(/([^/]+))?");

    /** Issued token -> client id. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Thread id -> messages. */
    private final Map<String, List<Map<String, Object>>> threads = new ConcurrentHashMap<>();
    /** "user/calendar" -> events. */
    private final Map<String, List<Map<String, Object>>> calendars = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis());

    /** Messages of a channel or chat, oldest first. */
    public List<Map<String, Object>> messages(final String threadId) {
        return List.copyOf(threads.getOrDefault(threadId, List.of()));
    }

    /** Events of a user's calendar (null: the default calendar). */
    public List<Map<String, Object>> events(final String userId, final String calendarId) {
        return List.copyOf(calendars.getOrDefault(userId + "/" + (calendarId == null ? "calendar" : calendarId), List.of()));
    }

    /** The token endpoint, mounted under its own prefix. */
    Stub login() {
        return exchange -> {
            final var matcher = TOKEN.matcher(exchange.path());
            if (!matcher.matches() || !"POST".equals(exchange.method())) {
                return false;
            }
            final var form = exchange.form();
            // Only the grant type and the presence of a client id and secret are checked. The
            // identity platform instead validates the secret against the app and requires a scope,
            // which this stub ignores.
            if (!"client_credentials".equals(form.get("grant_type"))) {
                exchange.json(400, map("error", "unsupported_grant_type", "error_description", "grant_type must be client_credentials"));
            } else if (isBlank(form.get("client_id")) || isBlank(form.get("client_secret"))) {
                exchange.json(401, map("error", "invalid_client", "error_description", "client_id and client_secret are required"));
            } else {
                // The token is an opaque string rather than a signed JWT. Once stored it stays
                // valid for the life of the stub, although expires_in reports 3599 seconds.
                final String token = "stub-" + matcher.group(1) + "-" + UUID.randomUUID();
                tokens.put(token, form.get("client_id"));
                exchange.json(200, map("token_type", "Bearer", "expires_in", 3599, "ext_expires_in", 3599, "access_token", token));
            }
            return true;
        };
    }

    @Override
    public boolean handle(final StubExchange exchange) throws IOException {
        final String path = exchange.path();
        final var channel = CHANNEL_MESSAGES.matcher(path);
        final var chat = CHAT_MESSAGES.matcher(path);
        final var events = EVENTS.matcher(path);
        final boolean known = channel.matches() && "POST".equals(exchange.method())
                || chat.matches() && "GET".equals(exchange.method())
                || events.matches();
        if (!known) {
            return false;
        }
        // The only check is that this stub issued the token, with no check of the app's granted
        // permissions as Graph does.
        final String client = exchange.bearer() == null ? null : tokens.get(exchange.bearer());
        if (client == null) {
            exchange.json(401, graphError("InvalidAuthenticationToken", "Access token is empty or was not issued."));
            return true;
        }
        if (channel.matches()) {
            sendChannelMessage(exchange, client, channel.group(1), channel.group(2));
        } else if (chat.matches()) {
            fetchChatMessages(exchange, chat.group(1));
        } else {
            calendar(exchange, events.group(1), events.group(3) == null ? "calendar" : events.group(3), events.group(5));
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void sendChannelMessage(final StubExchange exchange, final String client, final String teamId, final String channelId)
            throws IOException {
        final var body = exchange.json();
        final var messageBody = body.get("body") instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
        if (messageBody == null || isBlank((String) messageBody.get("content"))) {
            exchange.json(400, graphError("BadRequest", "Message body content is required."));
            return;
        }
        final String now = now();
        final var message = map("id", String.valueOf(sequence.incrementAndGet()), "messageType", "message",
                "createdDateTime", now, "lastModifiedDateTime", now,
                "from", map("application", map("id", client)),
                "body", map("contentType", messageBody.getOrDefault("contentType", "text"), "content", messageBody.get("content")),
                "channelIdentity", map("teamId", teamId, "channelId", channelId));
        threads.computeIfAbsent(channelId, c -> new ArrayList<>()).add(message);
        exchange.json(201, message);
    }

    /** Newest first, filtered by "lastModifiedDateTime ge ..." (any other $filter: 400), $top per page, $skiptoken for the next. */
    private void fetchChatMessages(final StubExchange exchange, final String chatId) throws IOException {
        final var query = exchange.query();
        final int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : 20;
        // The skip token is a plain offset, unlike Graph's opaque skip tokens. For example, $top
        // 20 over 45 messages gives next links with 20, then 40, and the third page has no next
        // link.
        final int skip = query.containsKey("$skiptoken") ? Integer.parseInt(query.get("$skiptoken")) : 0;
        final String filter = query.get("$filter");
        final String clause = "lastModifiedDateTime ge ";
        final OffsetDateTime since;
        try {
            since = filter == null ? null : OffsetDateTime.parse(filter.startsWith(clause) ? filter.substring(clause.length()).trim() : filter);
        } catch (final DateTimeParseException e) {
            exchange.json(400, graphError("BadRequest", "Invalid filter clause: " + filter));
            return;
        }

        final List<Map<String, Object>> all = new ArrayList<>(messages(chatId));
        all.removeIf(m -> since != null && OffsetDateTime.parse((String) m.get("lastModifiedDateTime")).isBefore(since));
        all.sort(Comparator.comparing((Map<String, Object> m) -> (String) m.get("lastModifiedDateTime"))
                .thenComparing(m -> Long.parseLong((String) m.get("id"))).reversed());

        final var page = all.subList(Math.min(skip, all.size()), Math.min(skip + top, all.size()));
        final var result = map("@odata.context", exchange.baseUrl() + "/$metadata#chats('" + chatId + "')/messages",
                "@odata.count", page.size(), "value", new ArrayList<>(page));
        if (skip + top < all.size()) {
            result.put("@odata.nextLink", exchange.baseUrl() + "/chats/" + chatId + "/messages?$skiptoken=" + (skip + top));
        }
        exchange.json(200, result);
    }

    private void calendar(final StubExchange exchange, final String userId, final String calendarId, final String eventId)
            throws IOException {
        final var events = calendars.computeIfAbsent(userId + "/" + calendarId, k -> new ArrayList<>());
        final String method = exchange.method();
        if (eventId == null && "GET".equals(method)) {
            synchronized (events) {
                // Every event comes back in one response, with no paging or query options, unlike
                // Graph, which pages event lists.
                exchange.json(200, map("value", new ArrayList<>(events)));
            }
        } else if (eventId == null && "POST".equals(method)) {
            final var body = exchange.json();
            if (isBlank((String) body.get("subject")) || body.get("start") == null || body.get("end") == null) {
                exchange.json(400, graphError("ErrorInvalidRequest", "subject, start and end are required."));
                return;
            }
            final String now = now();
            final var event = map("id", "AAMk" + UUID.randomUUID().toString().replace("-", ""),
                    "createdDateTime", now, "lastModifiedDateTime", now);
            merge(event, body);
            event.put("organizer", map("emailAddress", map("address", userId)));
            synchronized (events) {
                events.add(event);
            }
            exchange.json(201, event);
        } else if (eventId != null && ("PATCH".equals(method) || "DELETE".equals(method))) {
            synchronized (events) {
                final var event = events.stream().filter(e -> eventId.equals(e.get("id"))).findFirst().orElse(null);
                if (event == null) {
                    exchange.json(404, graphError("ErrorItemNotFound", "The specified object was not found in the store."));
                } else if ("DELETE".equals(method)) {
                    events.remove(event);
                    exchange.noContent();
                } else {
                    merge(event, exchange.json());
                    event.put("lastModifiedDateTime", now());
                    exchange.json(200, event);
                }
            }
        } else {
            // A GET of a single event also ends here with 405, unlike Graph, which returns that
            // event.
            exchange.json(405, graphError("MethodNotAllowed", method + " is not allowed here."));
        }
    }

    /** Copies the given properties; attendees get a response status, minutes become a number. */
    @SuppressWarnings("unchecked")
    private static void merge(final Map<String, Object> event, final Map<String, Object> changes) {
        event.putAll(changes);
        if (changes.get("reminderMinutesBeforeStart") instanceof String minutes) {
            event.put("reminderMinutesBeforeStart", Integer.parseInt(minutes));
        }
        if (changes.get("attendees") instanceof List<?> attendees) {
            final var withStatus = new ArrayList<Map<String, Object>>();
            attendees.forEach(a -> {
                final var attendee = map();
                attendee.put("type", "required");
                attendee.putAll((Map<String, Object>) a);
                attendee.put("status", map("response", "none", "time", "0001-01-01T00:00:00Z"));
                withStatus.add(attendee);
            });
            event.put("attendees", withStatus);
        }
    }

    private static Map<String, Object> graphError(final String code, final String message) {
        return map("error", map("code", code, "message", message));
    }

    private static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).toString();
    }

    private static boolean isBlank(final String value) {
        return value == null || value.isBlank();
    }
}
