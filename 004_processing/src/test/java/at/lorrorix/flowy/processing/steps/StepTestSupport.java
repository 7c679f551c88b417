package at.lorrorix.flowy.processing.steps;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.processing.ProcessingIntegrationTest;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
}
