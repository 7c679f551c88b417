// Stand-in for the OpenAI and DeepSeek chat completions APIs (stubs/, not the real service; see README.md).
package at.lorrorix.flowy.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static at.lorrorix.flowy.stubs.Stub.map;

/**
 * Stands in for an OpenAI-style chat completions API: the OpenAI API (https://api.openai.com/v1,
 * used by ChatGPT) and the DeepSeek API (https://api.deepseek.com, used by DeepSeek), both with
 * POST /chat/completions and GET /models and a bearer API key. The "assistant" answers with the
 * last user message, cut to max_tokens words (finish_reason "length"); usage counts words. The
 * models list holds the models asked for so far.
 */
public final class ChatCompletionsStub implements Stub {

    private final String idPrefix;
    private final AtomicLong sequence = new AtomicLong();
    private final Set<String> models = ConcurrentHashMap.newKeySet();
    private final List<Map<String, Object>> requests = new ArrayList<>();

    ChatCompletionsStub(final String idPrefix) {
        this.idPrefix = idPrefix;
    }

    /** The request bodies received so far, oldest first. */
    public synchronized List<Map<String, Object>> requests() {
        return List.copyOf(requests);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean handle(final StubExchange exchange) throws IOException {
        final String path = exchange.path();
        final boolean completions = path.equals("/chat/completions") && "POST".equals(exchange.method());
        if (!completions && !(path.equals("/models") && "GET".equals(exchange.method()))) {
            return false;
        }
        if (exchange.bearer() == null || exchange.bearer().isBlank()) {
            exchange.json(401, error("You didn't provide an API key.", "invalid_request_error", "invalid_api_key"));
            return true;
        }
        if (!completions) {
            final var data = new LinkedHashSet<>(models).stream()
                    .map(m -> map("id", m, "object", "model", "owned_by", "flowy-stub")).toList();
            exchange.json(200, map("object", "list", "data", data));
            return true;
        }
        final var body = exchange.json();
        final String model = (String) body.get("model");
        final var messages = body.get("messages") instanceof List<?> list ? (List<Map<String, Object>>) list : List.<Map<String, Object>>of();
        if (model == null || model.isBlank()) {
            exchange.json(400, error("you must provide a model parameter", "invalid_request_error", null));
            return true;
        }
        if (messages.isEmpty()) {
            exchange.json(400, error("'messages' must contain at least one message.", "invalid_request_error", null));
            return true;
        }
        synchronized (this) {
            requests.add(body);
        }
        models.add(model);

        String answer = "";
        int promptTokens = 0;
        for (final var message : messages) {
            final String content = String.valueOf(message.get("content"));
            promptTokens += Stub.words(content);
            if ("user".equals(message.get("role"))) {
                answer = content;
            }
        }
        String finishReason = "stop";
        if (body.get("max_tokens") instanceof Number max && Stub.words(answer) > max.intValue()) {
            answer = String.join(" ", Arrays.asList(answer.trim().split("\\s+")).subList(0, max.intValue()));
            finishReason = "length";
        }
        final int completionTokens = Stub.words(answer);
        exchange.json(200, map(
                "id", idPrefix + "-" + sequence.incrementAndGet(),
                "object", "chat.completion",
                "created", System.currentTimeMillis() / 1000,
                "model", model,
                "choices", List.of(map("index", 0, "message", map("role", "assistant", "content", answer),
                        "finish_reason", finishReason)),
                "usage", map("prompt_tokens", promptTokens, "completion_tokens", completionTokens,
                        "total_tokens", promptTokens + completionTokens)));
        return true;
    }

    private static Map<String, Object> error(final String message, final String type, final String code) {
        return map("error", map("message", message, "type", type, "param", null, "code", code));
    }
}
