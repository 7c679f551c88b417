/*
 * Talks to Microsoft Graph for Teams: sendMessage posts a message into a team channel, and
 * fetchMessages reads one page of a chat's messages. Both send bearer-token JSON headers from
 * prepareHeaders and rethrow any RestClientException as MsTeamsApiException with the same message.
 * The caller drives paging: fetchMessages returns the decoded response body. A non-empty
 * nextPageLink passed back in is requested as given instead of building a new query.
 */
package at.lorrorix.flowy.core.teams;

import at.lorrorix.flowy.core.exceptions.MsTeamsApiException;

import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component
@RequiredArgsConstructor
public final class MsTeamsSender {

	/**
	 * Setting flowy.ms-graph.url, default the public Microsoft Graph API.
	 */
	@Value("${flowy.ms-graph.url:https://graph.microsoft.com/v1.0}")
	private String GRAPH_API_URL;

	private final RestTemplate restTemplate;

	public void sendMessage(
			@NotNull final String accessToken,
			@NotNull final String teamId,
			@NotNull final String channelId,
			@NotNull final String messageContent) {
		// formatted applies only to the path literal, which is then joined to the base. Team t and
		// channel c give base/teams/t/channels/c/messages.
		final String url = GRAPH_API_URL + "/teams/%s/channels/%s/messages".formatted(teamId, channelId);

		final HttpEntity<Map<String, Object>> request = new HttpEntity<>(
				preparePostMessageBody(messageContent),
				prepareHeaders(accessToken));

		try {
			// The response body is discarded; only success or an exception matters.
			this.restTemplate.exchange(url, HttpMethod.POST, request, Map.class);
		} catch (final RestClientException ex) {
			throw new MsTeamsApiException(ex.getMessage(), ex);
		}
	}

	public Map<String, Object> fetchMessages(
			@NotNull final String accessToken,
			@NotNull final String chatId,
			@Nullable final String sinceTimestamp,
			final int pageSize,
			@Nullable final String nextPageLink) {
		final String url = prepareFetchMessageUrl(chatId, nextPageLink, sinceTimestamp, pageSize);
		final HttpEntity<Object> request = new HttpEntity<>(prepareHeaders(accessToken));

		ResponseEntity<Map<String, Object>> response;

		try {
			// Passing a URI bypasses the template's URI template handling. The query already
			// encoded by toUriString, or the next link, is therefore sent unchanged rather than
			// encoded again.
			response =
					this.restTemplate.exchange(URI.create(url), HttpMethod.GET, request, new ParameterizedTypeReference<Map<String, Object>>() {

					});
		} catch (final RestClientException ex) {
			throw new MsTeamsApiException(ex.getMessage(), ex);
		}

		// May be null when the response has no body.
		return response.getBody();
	}

	private HttpHeaders prepareHeaders(final @NotNull String accessToken) {
		final HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth(accessToken);
		headers.setContentType(MediaType.APPLICATION_JSON);
		return headers;
	}

	/**
	 * Produces {"body": {"content": messageContent}}.
	 */
	private Map<String, Object> preparePostMessageBody(final String messageContent) {
		final Map<String, Object> body = new HashMap<>();
		final Map<String, String> message = new HashMap<>();
		message.put("content", messageContent);
		body.put("body", message);
		return body;
	}

	private String prepareFetchMessageUrl(
			final @NotNull String chatId,
			final @Nullable String nextPageLink,
			final @Nullable String sinceTimestamp,
			final int pageSize) {
		// A next link replaces chatId, sinceTimestamp and pageSize entirely.
		if (nextPageLink != null && !nextPageLink.isEmpty()) {
			return nextPageLink;
		}
		final String baseUrl = GRAPH_API_URL + "/chats/%s/messages".formatted(chatId);
		final UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(baseUrl);
		if (sinceTimestamp != null && !sinceTimestamp.isEmpty()) {
			// The timestamp is inserted unquoted, so a value ts becomes
			// $filter=lastModifiedDateTime ge ts.
			builder.queryParam("$filter", "lastModifiedDateTime ge " + sinceTimestamp);
		}
		// $top is always sent, with pageSize as given and no range check.
		builder.queryParam("$top", pageSize);
		return builder.toUriString();
	}

}
