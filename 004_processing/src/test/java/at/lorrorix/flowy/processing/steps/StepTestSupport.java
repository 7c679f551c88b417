package at.lorrorix.flowy.processing.steps;

import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.RequestMethodType;
import at.lorrorix.flowy.processing.ProcessingIntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Helpers of the step tests (same shared context as every processing test): credentials stored the
 * way admin stores them and a process run over a REST trigger.
 */
abstract class StepTestSupport extends ProcessingIntegrationTest {

    /**
     * A process_credential row like admin's ProcessCredentialService writes it: the named fields
     * encrypted with the instance password and listed as ENCRYPTED.
     */
    protected String createCredential(final ProcessCredentialType type, final Map<String, Object> values,
                                      final String... encryptedFields) throws Exception {
        final String name = unique(type.name().toLowerCase());
        final Map<String, Object> stored = new LinkedHashMap<>(values);
        for (final String field : encryptedFields) {
            stored.put(field, aesEncryptor.encrypt((String) values.get(field)));
        }
        final List<Map<String, String>> status = Arrays.stream(encryptedFields)
                .map(field -> Map.of("field", field, "type", "ENCRYPTED")).toList();
        jdbc.update("""
                insert into process_credential (name, status, type, values, encrypted_fields, created_on, modified_on)
                values (?, 'ACTIVE', ?, ?::jsonb, ?::jsonb, now(), now())""",
                name, type.name(), objectMapper.writeValueAsString(stored), objectMapper.writeValueAsString(status));
        return name;
    }

    /**
     * Runs the steps over a POST REST trigger with the given body and gives the answer's body
     * ($.restResponse.body); a failed step fails the test with its logged exception.
     */
    protected JsonNode run(final String stepsJson, final String requestBody) throws Exception {
        final String url = "/" + unique("steps");
        final long processId = createProcess(unique("steps"), ActiveStatus.ACTIVE, 60000, stepsJson);
        createRestTrigger(processId, url, RequestMethodType.POST, false);
        final var response = call(HttpMethod.POST, url, requestBody == null ? "{}" : requestBody, null);
        final long eventId = json(response).at("/data/eventId").asLong();
        assertThat(response.getStatusCode())
                .withFailMessage(() -> "status " + response.getStatusCode() + ", step logs: " + jdbc.queryForList(
                        "select step_id, status, exception_name, exception_message, exception_stack_trace from process_step_log where event_id = ?",
                        eventId))
                .isEqualTo(HttpStatus.OK);
        return json(response).at("/data/body");
    }
}
