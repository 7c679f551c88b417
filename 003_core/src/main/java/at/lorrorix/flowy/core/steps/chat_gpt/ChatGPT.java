/*
 * Sends bearer-authenticated requests to an OpenAI-compatible API through the shared RestTemplate,
 * with the base URL from flowy.openai.url. completions forwards a caller-built JSON string
 * unchanged to /chat/completions and returns the raw response. models calls /models and discards
 * the reply, so its only outcome is whether the request throws. Both use the credential's token as
 * the bearer header.
 */
package at.lorrorix.flowy.core.steps.chat_gpt;

import at.lorrorix.flowy.core.models.credentials.values.OpenAICredentialValues;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@RequiredArgsConstructor
@Component
public final class ChatGPT {

  /**
   * Setting flowy.openai.url, default the public OpenAI API.
   */
  @Value("${flowy.openai.url:https://api.openai.com/v1}")
  private String URL;

  private final RestTemplate restTemplate;

  public ResponseEntity<Object> completions(final OpenAICredentialValues credentialValues, final String body) {
    // The body is posted as given, so the caller must supply valid JSON; the header only declares
    // the type.
    final var httpEntity = new HttpEntity<>(body, prepareHeaders(credentialValues.getToken()));
    return this.restTemplate.exchange(URL.concat("/chat/completions"), HttpMethod.POST, httpEntity, Object.class);
  }

  public void models(final OpenAICredentialValues credentialValues) {
    final var httpEntity = new HttpEntity<>(prepareHeaders(credentialValues.getToken()));
    this.restTemplate.exchange(URL.concat("/models"), HttpMethod.GET, httpEntity, Object.class);
  }

  private HttpHeaders prepareHeaders(final String token) {
    final var httpHeaders = new HttpHeaders();
    httpHeaders.setBearerAuth(token);
    httpHeaders.setContentType(new MediaType(MediaType.APPLICATION_JSON));
    return httpHeaders;
  }
}
