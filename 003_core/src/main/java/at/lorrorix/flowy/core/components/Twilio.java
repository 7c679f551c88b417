/*
 * Wraps two Twilio endpoints, sending a message and reading the account. Both go to the configured
 * base URL with the account SID as a path variable. They share prepareHeaders for basic auth and
 * the JSON Accept header, and both return the response body as a string-keyed map.
 */
package at.lorrorix.flowy.core.components;

import at.lorrorix.flowy.core.models.credentials.values.TwilioCredentialValues;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Client of the Twilio REST API (2010-04-01), authenticated with the account SID and auth token.
 * The base URL is the setting flowy.twilio.url.
 */
@Component
@RequiredArgsConstructor
public class Twilio {

    /**
     * Reused type token so that exchange returns Map<String, Object> rather than a raw Object.
     */
    private static final ParameterizedTypeReference<Map<String, Object>> MAP_TYPE = new ParameterizedTypeReference<>() {
    };

    private final RestTemplate restTemplate;

    /**
     * Defaults to Twilio's public API host; it has no trailing slash, because paths below are
     * appended with a leading slash.
     */
    @Value("${flowy.twilio.url:https://api.twilio.com}")
    private String baseUrl;

    /**
     * Sends a message (SMS) and returns Twilio's message resource.
     */
    public Map<String, Object> message(final TwilioCredentialValues values, final String message,
                                       final String from, final String to) {
        // Form fields go in a multi-value map, which RestTemplate writes as an
        // application/x-www-form-urlencoded body once the matching Content-Type is set.
        final var body = new LinkedMultiValueMap<String, String>();
        body.add("From", from);
        body.add("To", to);
        body.add("Body", message);

        final var headers = prepareHeaders(values);
        // Set after prepareHeaders because only this POST carries a body.
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        // The SID fills {sid} in the path and also serves as the basic-auth user.
        return restTemplate.exchange(baseUrl + "/2010-04-01/Accounts/{sid}/Messages.json", HttpMethod.POST,
                new HttpEntity<>(body, headers), MAP_TYPE, values.getSid()).getBody();
    }

    /**
     * Reads the account resource; fails when the SID or token is wrong.
     */
    public Map<String, Object> account(final TwilioCredentialValues values) {
        // GET without a body; the entity carries only the auth and Accept headers.
        return restTemplate.exchange(baseUrl + "/2010-04-01/Accounts/{sid}.json", HttpMethod.GET,
                new HttpEntity<>(prepareHeaders(values)), MAP_TYPE, values.getSid()).getBody();
    }

    /**
     * Builds a new header set on each call, so the Content-Type set by message never reaches
     * account.
     */
    private HttpHeaders prepareHeaders(final TwilioCredentialValues values) {
        final var headers = new HttpHeaders();
        // Twilio basic auth uses the account SID as username and the auth token as password.
        headers.setBasicAuth(values.getSid(), values.getToken());
        headers.setAccept(java.util.List.of(MediaType.APPLICATION_JSON));
        return headers;
    }
}
