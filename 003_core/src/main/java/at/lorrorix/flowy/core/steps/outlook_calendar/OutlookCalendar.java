/*
 * Calls the Microsoft Graph calendar event endpoints to list, create, update and delete events in
 * a user's default calendar or in a named one. Each call builds its headers with prepareHeaders
 * and its address with getUrl, then sends the request through the injected RestTemplate. PATCH is
 * the exception and goes through a second template that getPatchRestTemplate builds lazily. That
 * template copies the injected one's converters, error handler, interceptors and URI handler, so
 * responses and errors are handled alike for all four operations.
 */
package at.lorrorix.flowy.core.steps.outlook_calendar;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@RequiredArgsConstructor
public final class OutlookCalendar {

	/**
	 * Setting flowy.ms-graph.url, default the public Microsoft Graph API.
	 */
	@Value("${flowy.ms-graph.url:https://graph.microsoft.com/v1.0}")
	private String URL;

	private final RestTemplate restTemplate;

	/**
	 * Built on the first update only and reused afterwards; the synchronized getter guards it.
	 */
	private RestTemplate patchRestTemplate;

	public ResponseEntity<Object> getEvents(final String token, final String userId, final String calendarId) {
		final HttpEntity<Object> httpEntity = new HttpEntity<>(prepareHeaders(token));
		final String url = getUrl(userId, calendarId);
		return this.restTemplate.exchange(url, HttpMethod.GET, httpEntity, Object.class);
	}

	public ResponseEntity<Object> createEvent(
			final String token,
			final String userId,
			final String calendarId,
			final String body) {
		final var url = getUrl(userId, calendarId);
		final HttpEntity<String> httpEntity = new HttpEntity<>(body, prepareHeaders(token));
		return this.restTemplate.exchange(url, HttpMethod.POST, httpEntity, Object.class);
	}

	public ResponseEntity<Object> updateEvent(
			final String token,
			final String userId,
			final String calendarId,
			final String eventId,
			final String body) {
		final HttpEntity<String> httpEntity = new HttpEntity<>(body, prepareHeaders(token));
		// The event id becomes one more path segment after events, e.g. .../events/e1.
		final String url = getUrl(userId, calendarId) + "/" + eventId;
		return getPatchRestTemplate()
				.exchange(url, HttpMethod.PATCH, httpEntity, Object.class);
	}

	public void deleteEvent(
			final String token,
			final String userId,
			final String calendarId,
			final String eventId) {
		final HttpEntity<Object> httpEntity = new HttpEntity<>(prepareHeaders(token));
		final String url = getUrl(userId, calendarId) + "/" + eventId;
		this.restTemplate.exchange(url, HttpMethod.DELETE, httpEntity, Object.class);
	}

	/**
	 * Synchronized so that concurrent first updates on this shared bean build only one template.
	 * The HttpComponents request factory is used because the JDK HttpURLConnection-based factory
	 * does not accept the PATCH method.
	 */
	private synchronized RestTemplate getPatchRestTemplate() {
		if (this.patchRestTemplate == null) {
			final var template = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
			template.setMessageConverters(this.restTemplate.getMessageConverters());
			template.setErrorHandler(this.restTemplate.getErrorHandler());
			template.setInterceptors(this.restTemplate.getInterceptors());
			template.setUriTemplateHandler(this.restTemplate.getUriTemplateHandler());
			this.patchRestTemplate = template;
		}
		return this.patchRestTemplate;
	}

	/**
	 * A null calendarId selects the user's default calendar. User u1 with null gives
	 * base/users/u1/calendar/events, while calendar c2 gives base/users/u1/calendars/c2/events.
	 * Ids are appended exactly as given.
	 */
	private String getUrl(final String userId, final String calendarId) {
		final var result = new StringBuilder(URL);
		result.append("/users/").append(userId);
		if (calendarId == null) {
			result.append("/calendar");
		} else {
			result.append("/calendars/").append(calendarId);
		}
		result.append("/events");
		return result.toString();
	}

	private HttpHeaders prepareHeaders(final String token) {
		final var httpHeaders = new HttpHeaders();
		httpHeaders.setBearerAuth(token);
		// The JSON content type is set on every request, including GET and DELETE, which carry no
		// body.
		httpHeaders.setContentType(new MediaType(MediaType.APPLICATION_JSON));
		return httpHeaders;
	}

}
