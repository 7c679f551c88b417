/*
 * Wraps the Connect-E payment endpoints. Each public method builds a path and an optional JSON
 * body, then goes through call, which adds the bearer token and joins the path to the credential's
 * host. Bodies built from parameter objects have null-valued fields dropped before sending.
 * Results come back as generic JSON objects without any mapping.
 */
package at.lorrorix.flowy.core.components;

import at.lorrorix.flowy.core.models.credentials.values.PaymentSenseConnectECredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.connect.PaymentSenseConnectEAccessTokenParameters;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.connect.PaymentSenseConnectECrossReferenceParameters;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Client of the PaymentSense Connect-E REST API (v1) at the credential's host URL, authenticated
 * with the credential's JWT as bearer token.
 */
@Component
@RequiredArgsConstructor
public class PaymentSenseConnectE {

    /**
     * Sends every request and turns the JSON response into maps, lists or scalars.
     */
    private final RestTemplate restTemplate;
    /**
     * Turns the parameter records into mutable maps so that entries can be removed and added
     * before sending.
     */
    private final ObjectMapper objectMapper;

    /**
     * Creates an access token for a payment. Unset fields are left out of the request body; a
     * missing merchant URL is taken from the credential.
     */
    public Object accessToken(final PaymentSenseConnectECredentialValues values,
                              final PaymentSenseConnectEAccessTokenParameters parameters) {
        // The anonymous TypeReference fixes the target as Map<String, Object>; Jackson yields a
        // mutable map here, which the next two lines need.
        final Map<String, Object> body = objectMapper.convertValue(parameters, new TypeReference<>() {
        });
        // Removing through the values view deletes whole entries, so unset fields are not sent as
        // JSON null.
        body.values().removeIf(Objects::isNull);
        // A merchant URL given in the parameters wins; the credential's URL is used only when that
        // key is absent.
        body.putIfAbsent("merchantUrl", values.getMerchantUrl());
        return call(values, HttpMethod.POST, "/v1/access-tokens", body);
    }

    public Object paymentDetails(final PaymentSenseConnectECredentialValues values, final String accessToken) {
        // {accessToken} is filled from the trailing argument by RestTemplate's URI template
        // expansion.
        return call(values, HttpMethod.GET, "/v1/payments/{accessToken}", null, accessToken);
    }

    public Object resumePayment(final PaymentSenseConnectECredentialValues values, final String accessToken) {
        return call(values, HttpMethod.POST, "/v1/payments/{accessToken}/resume", null, accessToken);
    }

    public Object crossReferencePayment(final PaymentSenseConnectECredentialValues values, final String accessToken,
                                        final PaymentSenseConnectECrossReferenceParameters.CrossReferencePayment payment) {
        // Same conversion and null stripping as accessToken, but no merchant URL is added here.
        final Map<String, Object> body = objectMapper.convertValue(payment, new TypeReference<>() {
        });
        body.values().removeIf(Objects::isNull);
        return call(values, HttpMethod.POST, "/v1/cross-reference-payments/{accessToken}", body, accessToken);
    }

    public Object revokeAccessToken(final PaymentSenseConnectECredentialValues values, final String accessToken) {
        return call(values, HttpMethod.POST, "/v1/access-tokens/{accessToken}/revoke", null, accessToken);
    }

    public Object paymentMethods(final PaymentSenseConnectECredentialValues values) {
        return call(values, HttpMethod.GET, "/v1/payment-methods", null);
    }

    /**
     * Shared by every endpoint method. A null body sends no body and no Content-Type header;
     * uriVariables fill the placeholders in path in order.
     */
    private Object call(final PaymentSenseConnectECredentialValues values, final HttpMethod method, final String path,
                        final Object body, final Object... uriVariables) {
        final var headers = new HttpHeaders();
        headers.setBearerAuth(values.getJwt());
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        if (body != null) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }

        final var hostUrl = values.getHostUrl().endsWith("/") ?
                values.getHostUrl().substring(0, values.getHostUrl().length() - 1) : values.getHostUrl();
        // Only the response body is returned; status and headers are discarded.
        return restTemplate.exchange(hostUrl + path, method, new HttpEntity<>(body, headers), Object.class,
                uriVariables).getBody();
    }
}
