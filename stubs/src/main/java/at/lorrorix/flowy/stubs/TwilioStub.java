// Stand-in for the Twilio REST API (stubs/, not the real service; see README.md).
package at.lorrorix.flowy.stubs;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import static at.lorrorix.flowy.stubs.Stub.map;

/**
 * Stands in for the Twilio REST API 2010-04-01 (https://api.twilio.com): sending a message
 * (Accounts/{sid}/Messages.json) and reading the account (Accounts/{sid}.json), as core's Twilio
 * client calls them. Basic auth must be the account SID of the path and a token.
 */
public final class TwilioStub implements Stub {

    private static final Pattern MESSAGES = Pattern.compile("/2010-04-01/Accounts/([^/]+)/Messages\\.json");
    private static final Pattern ACCOUNT = Pattern.compile("/2010-04-01/Accounts/([^/]+)\\.json");

    private final Map<String, List<Map<String, Object>>> messages = new ConcurrentHashMap<>();

    /** The messages sent from an account so far, oldest first. */
    public List<Map<String, Object>> messages(final String accountSid) {
        return List.copyOf(messages.getOrDefault(accountSid, List.of()));
    }

    @Override
    public boolean handle(final StubExchange exchange) throws IOException {
        final var messagesMatcher = MESSAGES.matcher(exchange.path());
        final var accountMatcher = ACCOUNT.matcher(exchange.path());
        final String sid;
        if (messagesMatcher.matches() && "POST".equals(exchange.method())) {
            sid = messagesMatcher.group(1);
        } else if (accountMatcher.matches() && "GET".equals(exchange.method())) {
            sid = accountMatcher.group(1);
        } else {
            return false;
        }
        final String[] basic = exchange.basic();
        // Only the path's account SID passes as user here, while Twilio also accepts an API key
        // SID with its secret.
        if (basic == null || !basic[0].equals(sid) || basic[1].isEmpty()) {
            exchange.json(401, map("code", 20003, "message", "Authenticate", "status", 401));
            return true;
        }
        if (accountMatcher.matches()) {
            exchange.json(200, map("sid", sid, "friendly_name", sid, "status", "active", "type", "Full",
                    "uri", "/2010-04-01/Accounts/" + sid + ".json"));
            return true;
        }
        final var form = exchange.form();
        final String to = form.get("To");
        final String from = form.get("From");
        final String body = form.get("Body");
        // Here From and Body are both required, while Twilio also sends with a MessagingServiceSid
        // instead of From, or with a MediaUrl and no Body.
        if (to == null || to.isBlank()) {
            exchange.json(400, map("code", 21604, "message", "A 'To' phone number is required.", "status", 400));
        } else if (from == null || from.isBlank()) {
            exchange.json(400, map("code", 21603, "message", "A 'From' phone number is required.", "status", 400));
        } else if (body == null || body.isEmpty()) {
            exchange.json(400, map("code", 21602, "message", "Message body is required.", "status", 400));
        } else {
            final String messageSid = "SM" + UUID.randomUUID().toString().replace("-", "");
            // Every segment counts 160 characters here, while Twilio splits longer GSM-7 texts
            // into 153-character parts.
            final var message = map("sid", messageSid, "account_sid", sid, "from", from, "to", to, "body", body,
                    "status", "queued", "direction", "outbound-api",
                    // a segment holds 160 characters
                    "num_segments", String.valueOf((body.length() + 159) / 160),
                    "date_created", OffsetDateTime.now().toString(),
                    "uri", "/2010-04-01/Accounts/" + sid + "/Messages/" + messageSid + ".json");
            messages.computeIfAbsent(sid, s -> new ArrayList<>()).add(message);
            exchange.json(201, message);
        }
        return true;
    }
}
