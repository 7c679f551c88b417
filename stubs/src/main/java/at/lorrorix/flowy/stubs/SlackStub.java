// Stand-in for the Slack Web API (stubs/, not the real service; see README.md).
package at.lorrorix.flowy.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static at.lorrorix.flowy.stubs.Stub.map;

/**
 * Stands in for the Slack Web API (https://slack.com/api): chat.postMessage and
 * conversations.info, as SlackSender calls them. Messages are kept per channel; a bot token
 * ("xox...") is required. Errors come as {"ok":false,"error":...} with status 200, like Slack's.
 */
public final class SlackStub implements Stub {

    private final Map<String, List<Map<String, Object>>> channels = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();

    /** The messages posted to a channel so far, oldest first. */
    public List<Map<String, Object>> messages(final String channel) {
        return List.copyOf(channels.getOrDefault(channel, List.of()));
    }

    @Override
    public boolean handle(final StubExchange exchange) throws IOException {
        final String path = exchange.path();
        if (!path.equals("/chat.postMessage") && !path.equals("/conversations.info")) {
            return false;
        }
        final String token = exchange.bearer();
        if (token == null || token.isEmpty()) {
            exchange.json(200, map("ok", false, "error", "not_authed"));
            return true;
        }
        // Any token that starts with "xox" passes in this stub, whereas Slack checks the token
        // itself and answers invalid_auth for one it does not know.
        if (!token.startsWith("xox")) {
            exchange.json(200, map("ok", false, "error", "invalid_auth"));
            return true;
        }
        if (path.equals("/chat.postMessage") && "POST".equals(exchange.method())) {
            final var body = exchange.json();
            final String channel = (String) body.get("channel");
            final String text = (String) body.get("text");
            if (channel == null || channel.isBlank()) {
                exchange.json(200, map("ok", false, "error", "channel_not_found"));
            } else if (text == null || text.isBlank()) {
                exchange.json(200, map("ok", false, "error", "no_text"));
            } else {
                final String ts = "%d.%06d".formatted(System.currentTimeMillis() / 1000, sequence.incrementAndGet());
                final var message = map("type", "message", "text", text, "ts", ts);
                channels.computeIfAbsent(channel, c -> new ArrayList<>()).add(message);
                exchange.json(200, map("ok", true, "channel", channel, "ts", ts, "message", message));
            }
            return true;
        }
        if (path.equals("/conversations.info") && "GET".equals(exchange.method())) {
            final String channel = exchange.query().get("channel");
            if (channel == null || channel.isBlank()) {
                exchange.json(200, map("ok", false, "error", "channel_not_found"));
            } else {
                // This stub reports any non-blank channel as an existing channel, whereas Slack
                // answers channel_not_found for a channel it does not know.
                final var messages = messages(channel);
                exchange.json(200, map("ok", true, "channel", map("id", channel, "is_channel", true,
                        "latest", messages.isEmpty() ? null : messages.get(messages.size() - 1))));
            }
            return true;
        }
        return false;
    }
}
