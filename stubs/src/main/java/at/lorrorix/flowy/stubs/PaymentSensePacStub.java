// Stand-in for the PaymentSense PAC (cloud terminal) API (stubs/, not the real service; see README.md).
package at.lorrorix.flowy.stubs;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static at.lorrorix.flowy.stubs.Stub.map;

/**
 * Stands in for the PaymentSense PAC (cloud terminal) REST API at a credential's host URL, as
 * core's PaymentSensePac calls it: terminals, transactions (start, read, signature, cancel) and
 * reports (start, read). Needs Basic auth and the Software-House-Id and Installer-Id headers.
 * <p>
 * Terminals: the system property {@code stubs.pac.terminals} (comma separated ids, default
 * "22160001,22160002") or {@link #addTerminal}. A transaction of 100.00 (10000) or more waits for a
 * signature decision (SIGNATURE_VERIFICATION); smaller ones complete at once. A report sums the
 * terminal's successful transactions per currency.
 */
public final class PaymentSensePacStub implements Stub {

    private static final Pattern TERMINAL = Pattern.compile("/pac/terminals/([^/]+)(/(transactions|reports)(/([^/]+)(/signature)?)?)?");

    private final Map<String, Map<String, Object>> terminals = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> transactions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> reports = new ConcurrentHashMap<>();

    public PaymentSensePacStub() {
        for (final String id : System.getProperty("stubs.pac.terminals", "22160001,22160002").split(",")) {
            addTerminal(id.trim());
        }
    }

    public void addTerminal(final String terminalId) {
        terminals.put(terminalId, map("tpi", terminalId, "status", "AVAILABLE", "currency", "GBP",
                "availableTransactionTypes", List.of("SALE", "REFUND", "DUPLICATE", "PRE_AUTH", "COMPLETION", "ACCOUNT_VERIFICATION")));
    }

    @Override
    public synchronized boolean handle(final StubExchange exchange) throws IOException {
        final String path = exchange.path();
        final String method = exchange.method();
        final Matcher m = TERMINAL.matcher(path);
        if (!path.equals("/pac/terminals") && !m.matches()) {
            return false;
        }
        if (exchange.basic() == null) {
            exchange.json(401, map("messages", map("error", List.of("Authentication required"))));
            return true;
        }
        if (exchange.header("Software-House-Id") == null || exchange.header("Installer-Id") == null) {
            exchange.json(400, map("messages", map("error", List.of("Software-House-Id and Installer-Id headers are required"))));
            return true;
        }
        if (path.equals("/pac/terminals")) {
            exchange.json(200, map("terminals", new ArrayList<>(terminals.values())));
            return true;
        }
        final String terminalId = m.group(1);
        final var terminal = terminals.get(terminalId);
        if (terminal == null) {
            exchange.json(404, map("messages", map("error", List.of("Terminal " + terminalId + " not found"))));
            return true;
        }
        final String kind = m.group(3);
        final String requestId = m.group(5);
        final boolean signature = m.group(6) != null;
        if (kind == null && "GET".equals(method)) {
            exchange.json(200, terminal);
        } else if ("transactions".equals(kind) && requestId == null && "POST".equals(method)) {
            startTransaction(exchange, terminal);
        } else if ("reports".equals(kind) && requestId == null && "POST".equals(method)) {
            final String reportType = (String) exchange.json().get("reportType");
            final String id = UUID.randomUUID().toString();
            reports.put(id, map("requestId", id, "tpi", terminalId, "reportType", reportType, "reportTime", OffsetDateTime.now().toString()));
            exchange.json(201, map("requestId", id, "location", exchange.baseUrl() + "/pac/terminals/" + terminalId + "/reports/" + id));
        } else if ("reports".equals(kind) && requestId != null && "GET".equals(method)) {
            final var report = reports.get(requestId);
            if (report == null || !terminalId.equals(report.get("tpi"))) {
                exchange.json(404, map("messages", map("error", List.of("Report " + requestId + " not found"))));
            } else {
                exchange.json(200, report(report));
            }
        } else if ("transactions".equals(kind) && requestId != null) {
            final var transaction = transactions.get(requestId);
            if (transaction == null || !terminalId.equals(transaction.get("tpi"))) {
                exchange.json(404, map("messages", map("error", List.of("Transaction " + requestId + " not found"))));
            } else if (signature && "PUT".equals(method)) {
                if (!"SIGNATURE_VERIFICATION".equals(transaction.get("transactionResult"))) {
                    exchange.json(400, map("messages", map("error", List.of("The transaction does not wait for a signature"))));
                    return true;
                }
                final boolean accepted = Boolean.TRUE.equals(exchange.json().get("accepted"));
                finish(terminal, transaction, accepted ? "SUCCESSFUL" : "DECLINED");
                transaction.put("notifications", List.of(accepted ? "SIGNATURE_ACCEPTED" : "SIGNATURE_DECLINED", "TRANSACTION_FINISHED"));
                exchange.json(200, map());
            } else if (!signature && "GET".equals(method)) {
                exchange.json(200, transaction);
            } else if (!signature && "DELETE".equals(method)) {
                if (!"SIGNATURE_VERIFICATION".equals(transaction.get("transactionResult"))) {
                    exchange.json(400, map("messages", map("error", List.of("The transaction is finished and cannot be cancelled"))));
                    return true;
                }
                finish(terminal, transaction, "CANCELLED");
                transaction.put("notifications", List.of("TRANSACTION_CANCELLED"));
                exchange.noContent();
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    private void startTransaction(final StubExchange exchange, final Map<String, Object> terminal) throws IOException {
        if (!"AVAILABLE".equals(terminal.get("status"))) {
            exchange.json(409, map("messages", map("error", List.of("Terminal is busy"))));
            return;
        }
        final var body = exchange.json();
        final int amount = body.get("amount") instanceof Number n ? n.intValue() : 0;
        final int cashback = body.get("amountCashback") instanceof Number n ? n.intValue() : 0;
        if (body.get("transactionType") == null || amount <= 0 && !"ACCOUNT_VERIFICATION".equals(body.get("transactionType"))) {
            exchange.json(400, map("messages", map("error", List.of("transactionType and a positive amount are required"))));
            return;
        }
        final String id = UUID.randomUUID().toString();
        final var transaction = new LinkedHashMap<String, Object>(body);
        transaction.put("requestId", id);
        transaction.put("tpi", terminal.get("tpi"));
        transaction.putIfAbsent("currency", terminal.get("currency"));
        transaction.put("amountTotal", amount + cashback);
        transaction.put("dateOfTransaction", OffsetDateTime.now().toString());
        transactions.put(id, transaction);
        // Below 10000 the transaction ends SUCCESSFUL at once with no card presented, and from
        // 10000 up it always waits for a signature; on a real terminal the result waits for the
        // cardholder, and whether a signature is asked for depends on the card, not on a fixed
        // amount.
        if (amount >= 10000) {
            terminal.put("status", "BUSY");
            transaction.put("transactionResult", "SIGNATURE_VERIFICATION");
            transaction.put("notifications", List.of("SIGNATURE_VERIFICATION"));
        } else {
            finish(terminal, transaction, "SUCCESSFUL");
            transaction.put("notifications", List.of("TRANSACTION_FINISHED"));
        }
        exchange.json(201, map("requestId", id, "location",
                exchange.baseUrl() + "/pac/terminals/" + terminal.get("tpi") + "/transactions/" + id));
    }

    /**
     * A SUCCESSFUL result gets an auth code computed here, so repeated reads of a transaction show
     * the same code; a real terminal reports the code the card issuer approved.
     */
    private static void finish(final Map<String, Object> terminal, final Map<String, Object> transaction, final String result) {
        transaction.put("transactionResult", result);
        if ("SUCCESSFUL".equals(result)) {
            // the authorisation code is derived from the request id
            transaction.put("authCode", String.format("%06d", Math.abs(transaction.get("requestId").hashCode()) % 1_000_000));
        }
        terminal.put("status", "AVAILABLE");
    }

    private Map<String, Object> report(final Map<String, Object> report) {
        final var totals = new LinkedHashMap<String, Map<String, Object>>();
        transactions.values().stream()
                .filter(t -> report.get("tpi").equals(t.get("tpi")) && "SUCCESSFUL".equals(t.get("transactionResult")))
                .forEach(t -> {
                    final var line = totals.computeIfAbsent((String) t.get("currency"),
                            c -> map("currency", c, "count", 0, "amountTotal", 0));
                    line.put("count", (int) line.get("count") + 1);
                    line.put("amountTotal", (int) line.get("amountTotal") + (int) t.get("amountTotal"));
                });
        final var result = new LinkedHashMap<>(report);
        result.put("reportResult", "SUCCESSFUL");
        result.put("reportLines", new ArrayList<>(totals.values()));
        return result;
    }
}
