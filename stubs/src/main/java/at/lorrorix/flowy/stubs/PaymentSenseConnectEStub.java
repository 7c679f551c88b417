// Stand-in for the PaymentSense Connect-E API (stubs/, not the real service; see README.md).
package at.lorrorix.flowy.stubs;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static at.lorrorix.flowy.stubs.Stub.map;

/**
 * Stands in for the PaymentSense Connect-E REST API v1 at a credential's host URL, as core's
 * PaymentSenseConnectE calls it, with the credential's JWT as bearer token: access tokens
 * (create, revoke), payment details, resume payment, cross-reference payment, payment methods.
 * <p>
 * A new access token holds a pending payment (statusCode 30). No shopper pays here, so RESUME
 * completes it (statusCode 0, with a cross reference and an auth code derived from the token). A
 * cross-reference payment pays a token's payment with the card of an earlier successful payment
 * given by its cross reference. A revoked token answers 401.
 */
public final class PaymentSenseConnectEStub implements Stub {

    private static final Pattern PAYMENT = Pattern.compile("/v1/payments/([^/]+)(/resume)?");
    private static final Pattern REVOKE = Pattern.compile("/v1/access-tokens/([^/]+)/revoke");
    private static final Pattern CROSS_REFERENCE = Pattern.compile("/v1/cross-reference-payments/([^/]+)");

    private final Map<String, Map<String, Object>> payments = new ConcurrentHashMap<>();

    @Override
    public synchronized boolean handle(final StubExchange exchange) throws IOException {
        final String path = exchange.path();
        final String method = exchange.method();
        final Matcher payment = PAYMENT.matcher(path);
        final Matcher revoke = REVOKE.matcher(path);
        final Matcher crossReference = CROSS_REFERENCE.matcher(path);
        final boolean known = path.equals("/v1/access-tokens") && "POST".equals(method)
                || path.equals("/v1/payment-methods") && "GET".equals(method)
                || payment.matches() && (payment.group(2) == null ? "GET" : "POST").equals(method)
                || (revoke.matches() || crossReference.matches()) && "POST".equals(method);
        if (!known) {
            return false;
        }
        if (exchange.bearer() == null || exchange.bearer().isBlank()) {
            exchange.json(401, errors("A bearer JWT is required"));
            return true;
        }
        if (path.equals("/v1/access-tokens")) {
            createAccessToken(exchange);
        } else if (path.equals("/v1/payment-methods")) {
            exchange.json(200, map("paymentMethods", List.of("CARD")));
        } else {
            final String token = payment.matches() ? payment.group(1) : revoke.matches() ? revoke.group(1) : crossReference.group(1);
            final var stored = payments.get(token);
            if (stored == null) {
                exchange.json(404, errors("Access token " + token + " not found"));
            } else if (Boolean.TRUE.equals(stored.get("revoked"))) {
                exchange.json(401, errors("Access token " + token + " was revoked"));
            } else if (revoke.matches()) {
                stored.put("revoked", true);
                exchange.json(200, map("id", token, "revoked", true));
            } else if (payment.matches() && payment.group(2) == null) {
                exchange.json(200, details(stored));
            } else if (payment.matches()) {
                if (!Integer.valueOf(30).equals(stored.get("statusCode"))) {
                    exchange.json(400, errors("The payment is not pending"));
                    return true;
                }
                pay(stored, "cr-" + token);
                exchange.json(200, details(stored));
            } else {
                crossReferencePayment(exchange, stored);
            }
        }
        return true;
    }

    private void createAccessToken(final StubExchange exchange) throws IOException {
        final var body = exchange.json();
        final var messages = new LinkedHashMap<String, Object>();
        if (!(body.get("amount") instanceof Number n) || n.intValue() <= 0) {
            messages.put("amount", List.of("must be positive"));
        }
        if (!(body.get("currencyCode") instanceof String c) || !c.matches("\\d{3}")) {
            messages.put("currencyCode", List.of("must be a three digit ISO 4217 code"));
        }
        if (body.get("orderId") == null) {
            messages.put("orderId", List.of("is required"));
        }
        if (body.get("transactionType") == null) {
            messages.put("transactionType", List.of("is required"));
        }
        if (!messages.isEmpty()) {
            exchange.json(400, map("messages", messages));
            return;
        }
        final String token = UUID.randomUUID().toString();
        final var stored = new LinkedHashMap<String, Object>(body);
        stored.put("id", token);
        stored.put("statusCode", 30);
        stored.put("message", "Payment pending");
        payments.put(token, stored);
        // The reply gives expiresAt as fifteen minutes ahead, but this stub never checks it, so a
        // token stays usable until it is revoked; the real API stops accepting an access token
        // once it has expired.
        exchange.json(200, map("id", token, "expiresAt", System.currentTimeMillis() / 1000 + 15 * 60));
    }

    @SuppressWarnings("unchecked")
    private void crossReferencePayment(final StubExchange exchange, final Map<String, Object> target) throws IOException {
        final String crossReference = (String) exchange.json().get("crossReference");
        final boolean known = payments.values().stream()
                .anyMatch(p -> crossReference != null && crossReference.equals(p.get("crossReference")) && Integer.valueOf(0).equals(p.get("statusCode")));
        if (!known) {
            exchange.json(400, errors("Cross reference " + crossReference + " does not belong to a successful payment"));
            return;
        }
        if (!Integer.valueOf(30).equals(target.get("statusCode"))) {
            exchange.json(400, errors("The payment is not pending"));
            return;
        }
        pay(target, "cr-" + target.get("id"));
        target.put("paidWithCrossReference", crossReference);
        exchange.json(200, details(target));
    }

    private static void pay(final Map<String, Object> payment, final String crossReference) {
        payment.put("statusCode", 0);
        payment.put("message", "Transaction successful");
        payment.put("crossReference", crossReference);
        // The auth code here is six digits taken from the hash of the cross reference, so a given
        // token always gets the same code; the real API returns the code from the card issuer's
        // authorisation.
        payment.put("authCode", String.format("%06d", Math.abs(crossReference.hashCode()) % 1_000_000));
    }

    private static Map<String, Object> details(final Map<String, Object> payment) {
        final var result = new LinkedHashMap<>(payment);
        result.remove("revoked");
        return result;
    }

    private static Map<String, Object> errors(final String message) {
        return map("messages", map("error", List.of(message)));
    }
}
