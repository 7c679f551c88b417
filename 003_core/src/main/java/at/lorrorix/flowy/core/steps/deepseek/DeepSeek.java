/*
 * Sends bearer-authenticated requests to the DeepSeek API through the shared RestTemplate, joining
 * the base URL from flowy.deepseek.url with fixed endpoint paths. completions posts a
 * caller-supplied JSON string to the chat completions endpoint and returns the raw response as an
 * untyped object. models issues a GET whose reply is dropped, so that call only succeeds or
 * throws.
 */
package at.lorrorix.flowy.core.steps.deepseek;

import at.lorrorix.flowy.core.models.credentials.values.DeepSeekCredentialValues;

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
public final class DeepSeek {

  /**
   * Setting flowy.deepseek.url, default the public DeepSeek API.
   */
  @Value("${flowy.deepseek.url:https://api.deepseek.com}")
  public String API_BASE_URL;
  /**
   * Joined to API_BASE_URL by plain string concatenation, so the base should have no trailing
   * slash; e.g. a base B gives B/chat/completions and B/models.
   */
  public static final String CHAT_COMPLETIONS_ENDPOINT = "/chat/completions";
  public static final String MODELS_ENDPOINT = "/models";

  private final RestTemplate restTemplate;

  public ResponseEntity<Object> completions(final DeepSeekCredentialValues credentialValues, final String body) {
    final var httpEntity = new HttpEntity<>(body, prepareHeaders(credentialValues.getApiKey()));
    return this.restTemplate.exchange(API_BASE_URL + CHAT_COMPLETIONS_ENDPOINT, HttpMethod.POST, httpEntity, Object.class);
  }

  public void models(final DeepSeekCredentialValues credentialValues) {
    final var httpEntity = new HttpEntity<>(prepareHeaders(credentialValues.getApiKey()));
    this.restTemplate.exchange(API_BASE_URL + MODELS_ENDPOINT, HttpMethod.GET, httpEntity, Object.class);
  }

  private HttpHeaders prepareHeaders(final String apiKey) {
    final var httpHeaders = new HttpHeaders();
    httpHeaders.setBearerAuth(apiKey);
    httpHeaders.setContentType(MediaType.APPLICATION_JSON);
    return httpHeaders;
  }
}
