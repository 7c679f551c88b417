/*
 * Wraps the PAC cloud-terminal endpoints. Each public method supplies a path, the terminal and
 * request ids for its placeholders, and an optional JSON body. call then adds basic auth and the
 * two id headers that every request carries. Transaction bodies are stripped of null fields before
 * sending. The signature and delete operations discard the response, and the rest return it as
 * generic JSON.
 */
package at.lorrorix.flowy.core.components;

import at.lorrorix.flowy.core.models.credentials.values.PaymentSensePacCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.pac.PaymentSensePacReportParameters;
import at.lorrorix.flowy.core.models.steps.properties.payment.sense.pac.PaymentSensePacStartTransactionParameters;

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
 * Client of the PaymentSense PAC (cloud terminal) REST API at the credential's host URL,
 * authenticated with username and API key plus the software house and installer ids.
 */
@Component
@RequiredArgsConstructor
public class PaymentSensePac {

    /**
     * Vendor-specific JSON media type, parsed once and offered in Accept ahead of plain JSON.
     */
    private static final MediaType CONNECT_JSON = MediaType.parseMediaType("application/connect.v2+json");

    /**
     * Sends every request and turns the response JSON into maps, lists or scalars.
     */
    private final RestTemplate restTemplate;
    /**
     * Converts the transaction record into a mutable map so that null fields can be removed.
     */
    private final ObjectMapper objectMapper;

    public Object getTerminals(final PaymentSensePacCredentialValues values) {
        return call(values, HttpMethod.GET, "/pac/terminals", null);
    }

    public Object getTerminal(final PaymentSensePacCredentialValues values, final String terminalId) {
        // terminalId fills {tid} through RestTemplate's URI template expansion.
        return call(values, HttpMethod.GET, "/pac/terminals/{tid}", null, terminalId);
    }

    /**
     * Unset fields of the transaction are left out of the request body.
     */
    public Object postTransaction(final PaymentSensePacCredentialValues values, final String terminalId,
                                  final PaymentSensePacStartTransactionParameters.StartTransaction transaction) {
        // The anonymous TypeReference fixes the target as Map<String, Object>.
        final Map<String, Object> body = objectMapper.convertValue(transaction, new TypeReference<>() {
        });
        // Removing through the values view deletes whole entries, so unset fields are not sent as
        // JSON null.
        body.values().removeIf(Objects::isNull);
        return call(values, HttpMethod.POST, "/pac/terminals/{tid}/transactions", body, terminalId);
    }

    public Object getTransaction(final PaymentSensePacCredentialValues values, final String terminalId,
                                 final String requestId) {
        // Placeholders are filled by position: terminalId for {tid}, then requestId for
        // {requestId}.
        return call(values, HttpMethod.GET, "/pac/terminals/{tid}/transactions/{requestId}", null,
                terminalId, requestId);
    }

    public void putSignature(final PaymentSensePacCredentialValues values, final String terminalId,
                             final String requestId, final Boolean accepted) {
        // accepted must not be null, because Map.of rejects null values and throws before any
        // request is made.
        call(values, HttpMethod.PUT, "/pac/terminals/{tid}/transactions/{requestId}/signature",
                Map.of("accepted", accepted), terminalId, requestId);
    }

    public void deleteTransaction(final PaymentSensePacCredentialValues values, final String terminalId,
                                  final String requestId) {
        // Sends no body, so no Content-Type header is set; the response is ignored.
        call(values, HttpMethod.DELETE, "/pac/terminals/{tid}/transactions/{requestId}", null,
                terminalId, requestId);
    }

    public Object postReport(final PaymentSensePacCredentialValues values, final String terminalId,
                             final PaymentSensePacReportParameters.ReportType reportType) {
        // The report type travels as its enum constant name, for example a constant END_OF_DAY
        // becomes "END_OF_DAY"; a null reportType throws before the request.
        return call(values, HttpMethod.POST, "/pac/terminals/{tid}/reports",
                Map.of("reportType", reportType.name()), terminalId);
    }

    public Object getReport(final PaymentSensePacCredentialValues values, final String terminalId,
                            final String requestId) {
        return call(values, HttpMethod.GET, "/pac/terminals/{tid}/reports/{requestId}", null,
                terminalId, requestId);
    }

    /**
     * Shared by every endpoint method. A null body sends no body and no Content-Type; uriVariables
     * fill the placeholders in path in order.
     */
    private Object call(final PaymentSensePacCredentialValues values, final HttpMethod method, final String path,
                        final Object body, final Object... uriVariables) {
        final var headers = new HttpHeaders();
        // Username and API key are sent as an HTTP Basic Authorization header.
        headers.setBasicAuth(values.getUsername(), values.getApiKey());
        headers.setAccept(List.of(CONNECT_JSON, MediaType.APPLICATION_JSON));
        // Both id headers are set on every request, whatever the endpoint.
        headers.set("Software-House-Id", values.getSoftwareHouseId());
        headers.set("Installer-Id", values.getInstallerId());
        if (body != null) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }

        // The host is joined with the path only after trimSlash, so a configured trailing slash
        // does not double up.
        return restTemplate.exchange(trimSlash(values.getHostUrl()) + path, method, new HttpEntity<>(body, headers),
                Object.class, uriVariables).getBody();
    }

    private String trimSlash(final String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
