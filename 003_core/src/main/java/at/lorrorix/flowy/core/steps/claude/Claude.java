/*
 * Calls the Anthropic Messages API through its Java SDK. Each call builds a fresh OkHttp client
 * from the configured base URL and the credential's API key, and closes it in finally so its
 * resources are released even when the request throws. messages passes caller-built parameters
 * through and returns the reply. complete sends a fixed tiny request and ignores the answer.
 */
package at.lorrorix.flowy.core.steps.claude;

import at.lorrorix.flowy.core.models.credentials.values.AnthropicCredentialValues;

import com.anthropic.client.okhttp.AnthropicOkHttpClient;
import com.anthropic.models.messages.Message;
import com.anthropic.models.messages.MessageCreateParams;
import com.anthropic.models.messages.MessageParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
public final class Claude {

  /**
   * Setting flowy.anthropic.url, default the public Anthropic API.
   */
  @Value("${flowy.anthropic.url:https://api.anthropic.com}")
  private String baseUrl;

  public Message messages(
    @NonNull final AnthropicCredentialValues credentialValues,
    @NonNull final MessageCreateParams parameters
  ) {
    final var client = AnthropicOkHttpClient.builder().baseUrl(baseUrl).apiKey(credentialValues.getApiKey()).build();

    try {
      return client.messages().create(parameters);
    } finally {
      client.close();
    }
  }

  public void complete(@NonNull final AnthropicCredentialValues credentialValues) {
    final var client = AnthropicOkHttpClient.builder().baseUrl(baseUrl).apiKey(credentialValues.getApiKey()).build();

    // A fixed model, a one-word prompt and a 10-token cap keep the request minimal; only success
    // or an exception matters to the caller.
    final var params = MessageCreateParams.builder()
      .model("claude-3-haiku-20240307")
      .maxTokens(10L)
      .messages(List.of(MessageParam.builder()
        .role(MessageParam.Role.USER)
        .content("Hi")
        .build()
      ))
      .build();

    try {
      client.messages().create(params);
    } finally {
      client.close();
    }
  }
}
