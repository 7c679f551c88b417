// Stand-in for the Anthropic Messages API (stubs/, not the real service; see README.md).
package at.lorrorix.flowy.stubs;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import static at.lorrorix.flowy.stubs.Stub.map;

/**
 * Stands in for the Anthropic Messages API (https://api.anthropic.com, POST /v1/messages), as the
 * anthropic-java client in core's Claude sends it (x-api-key header). The "assistant" answers with
 * the last user message, cut to max_tokens words (stop_reason "max_tokens"); usage counts words of
 * the system prompt and the messages.
 */
public final class AnthropicStub implements Stub {

    private final AtomicLong sequence = new AtomicLong();

    @Override
    @SuppressWarnings("unchecked")
    public boolean handle(final StubExchange exchange) throws IOException {
        if (!exchange.path().equals("/v1/messages") || !"POST".equals(exchange.method())) {
            return false;
        }
        final String apiKey = exchange.header("x-api-key");
        if (apiKey == null || apiKey.isBlank()) {
            exchange.json(401, error("authentication_error", "x-api-key header is required"));
            return true;
        }
        final var body = exchange.json();
        final String model = (String) body.get("model");
        final var messages = body.get("messages") instanceof List<?> list ? (List<Map<String, Object>>) list : List.<Map<String, Object>>of();
        if (model == null || !(body.get("max_tokens") instanceof Number maxTokens)) {
            exchange.json(400, error("invalid_request_error", "model and max_tokens are required"));
            return true;
        }
        if (messages.isEmpty() || !"user".equals(messages.get(0).get("role"))) {
            exchange.json(400, error("invalid_request_error", "messages: the first message must use the \"user\" role"));
            return true;
        }
        int inputTokens = Stub.words(body.get("system") instanceof String system ? system : null);
        String answer = "";
        for (final var message : messages) {
            final String text = text(message.get("content"));
            inputTokens += Stub.words(text);
            if ("user".equals(message.get("role"))) {
                answer = text;
            }
        }
        String stopReason = "end_turn";
        if (Stub.words(answer) > maxTokens.intValue()) {
            answer = String.join(" ", Arrays.asList(answer.trim().split("\\s+")).subList(0, maxTokens.intValue()));
            stopReason = "max_tokens";
        }
        exchange.setHeader("request-id", "req_stub_" + sequence.get());
        exchange.json(200, map(
                "id", "msg_stub_" + sequence.incrementAndGet(),
                "type", "message",
                "role", "assistant",
                "model", model,
                "content", List.of(map("type", "text", "text", answer)),
                "stop_reason", stopReason,
                "stop_sequence", null,
                "usage", map("input_tokens", inputTokens, "output_tokens", Stub.words(answer))));
        return true;
    }

    /** A message content is a string or a list of blocks, of which the text blocks count. */
    @SuppressWarnings("unchecked")
    private static String text(final Object content) {
        if (content instanceof List<?> blocks) {
            final var text = new StringBuilder();
            blocks.forEach(b -> {
                if (b instanceof Map<?, ?> block && "text".equals(block.get("type"))) {
                    text.append(text.isEmpty() ? "" : " ").append(((Map<String, Object>) block).get("text"));
                }
            });
            return text.toString();
        }
        return content == null ? "" : content.toString();
    }

    private static Map<String, Object> error(final String type, final String message) {
        return map("type", "error", "error", map("type", type, "message", message));
    }
}
