/*
 * Calls two Slack Web API methods with a bearer token through the injected RestTemplate:
 * postMessage posts a JSON body with channel and text, and conversationsInfo issues a GET carrying
 * the channel as a query parameter. Both decode the reply into SlackResponse and pass it to
 * checkBody, since Slack reports method errors inside a successful HTTP reply; a missing body or
 * ok=false becomes a SlackException.
 */
package at.lorrorix.flowy.core.slack;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@RequiredArgsConstructor
@Component
public final class SlackSender {

  private final RestTemplate restTemplate;

  /**
   * Setting flowy.slack.url, default the public Slack Web API.
   */
  @Value("${flowy.slack.url:https://slack.com/api}")
  private String API_URL;
  /**
   * Appended to API_URL by plain concatenation, so the configured base must not end with a slash.
   */
  private static final String POST_MESSAGE_URL = "/chat.postMessage";
  private static final String CONVERSATIONS_INFO_URL = "/conversations.info";

  public void postMessage(final String token, final String channelId, final String message) {
    final var request = new HttpEntity<>(
      preparePostMessageBody(channelId, message),
      prepareHeaders(token)
    );
    final var response = this.restTemplate.postForEntity(API_URL + POST_MESSAGE_URL, request, SlackResponse.class);
    checkBody(response);
  }

  /**
   * Returns nothing on success; its only result is whether checkBody or the request throws.
   */
  public void conversationsInfo(final String token, final String channelId) {
    final var request = new HttpEntity<>(prepareHeaders(token));
    final var response = this.restTemplate.exchange(
      prepareConversationsInfoUrl(channelId),
      HttpMethod.GET,
      request,
      SlackResponse.class
    );
    checkBody(response);
  }

  private HttpHeaders prepareHeaders(final String token) {
    final var headers = new HttpHeaders();
    headers.setBearerAuth(token);
    headers.setContentType(MediaType.APPLICATION_JSON);
    return headers;
  }

  private Map<String, String> preparePostMessageBody(final String channelId, final String message) {
    final Map<String, String> body = new HashMap<>();
    body.put("channel", channelId);
    body.put("text", message);
    return body;
  }

  /**
   * Adds the channel as a query parameter, e.g. channel C1 gives
   * base/conversations.info?channel=C1; fromHttpUrl rejects a base that is not an http(s) URL.
   */
  private String prepareConversationsInfoUrl(final String channelId) {
    return UriComponentsBuilder.fromHttpUrl(API_URL + CONVERSATIONS_INFO_URL)
      .queryParam("channel", channelId)
      .build()
      .toUriString();
  }

  /**
   * The null check comes first because calling ok() on a missing body would throw a
   * NullPointerException instead of a SlackException.
   */
  private void checkBody(final ResponseEntity<SlackResponse> response) {
    if (response.getBody() == null) {
      throw new SlackException("The body is missing");
    } else if (!response.getBody().ok()) {
      throw new SlackException("Slack API error: " + response.getBody().error());
    }
  }
}
