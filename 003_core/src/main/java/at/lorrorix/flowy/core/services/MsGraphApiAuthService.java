/*
 * Gets a Microsoft Graph access token with the OAuth 2.0 client-credentials grant. It posts a
 * form-encoded body with the client id, secret, scope and grant type to the tenant's token
 * endpoint and returns the access_token value from the JSON reply. Missing tokens and 4xx
 * responses both become MsGraphApiAuthException.
 */
package at.lorrorix.flowy.core.services;

import at.lorrorix.flowy.core.exceptions.MsGraphApiAuthException;
import at.lorrorix.flowy.core.models.credentials.values.MsGraphApiCredentialValues;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Component
@RequiredArgsConstructor
public final class MsGraphApiAuthService {

    private final RestTemplate restTemplate;

    public String auth(@NonNull final MsGraphApiCredentialValues credentialValues) {
        try {
            // The tenant fills the %s in the configured URL pattern, and the reply is read as a
            // raw map.
            final ResponseEntity<Map> response = restTemplate.exchange(
                AuthUrlPattern.formatted(credentialValues.getTenant()),
                HttpMethod.POST,
                new HttpEntity<>(prepareAuthBody(credentialValues), prepareAuthHeaders()),
                Map.class
            );

            // A successful reply without an access_token entry still counts as a failure.
            if ((response.getBody() == null) || !response.getBody().containsKey(AccessTokenKey)) {
                throw new MsGraphApiAuthException("Failed to obtain access token from Microsoft Graph API");
            }

            return response.getBody().get(AccessTokenKey).toString();

        } catch (HttpClientErrorException e) {
            // Only client errors are wrapped here, keeping their message; server errors and I/O
            // failures from RestTemplate propagate unchanged.
            throw new MsGraphApiAuthException(e.getMessage(), e);
        }
    }

    private HttpHeaders prepareAuthHeaders() {
        final HttpHeaders httpHeaders = new HttpHeaders();
        // The token endpoint takes form fields, so the multi-value map body is sent form-encoded.
        httpHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        return httpHeaders;
    }

    private LinkedMultiValueMap<String, String> prepareAuthBody(@NonNull final MsGraphApiCredentialValues credentialValues) {
        final LinkedMultiValueMap<String, String> requestBody = new LinkedMultiValueMap<>();
        requestBody.add(ClientIdKey, credentialValues.getClientId());
        requestBody.add(ScopeKey, ScopeValue);
        requestBody.add(ClientSecretKey, credentialValues.getClientSecret());
        requestBody.add(GrantTypeKey, GrantTypeValue);

        return requestBody;
    }

    /**
     * Setting flowy.ms-login.url (default the public Microsoft identity platform) followed by the
     * tenant's token path.
     */
    @Value("${flowy.ms-login.url:https://login.microsoftonline.com}/%s/oauth2/v2.0/token")
    private String AuthUrlPattern;
    /**
     * Form field names and fixed values of the client-credentials request; the .default scope asks
     * for the permissions already granted to the application.
     */
    private static final String ClientIdKey = "client_id";
    private static final String ScopeKey = "scope";
    private static final String ScopeValue = "https://graph.microsoft.com/.default";
    private static final String ClientSecretKey = "client_secret";
    private static final String GrantTypeKey = "grant_type";
    private static final String GrantTypeValue = "client_credentials";
    private static final String AccessTokenKey = "access_token";

}
