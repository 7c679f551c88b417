/*
 * Splits credential values into raw and display forms. The constructor first collects the names of
 * fields whose status is ENCRYPTED, then builds a copy of the values with those fields masked. The
 * order matters because createMaskedValues reads encryptedFields.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.enums.CredentialEncryptionType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public final class MapCredentials {

    private final Map<String, Object> values;
    private final List<CredentialFieldEncryptionStatus> encryptedFieldStatuses;
    private final Set<String> encryptedFields;
    private final Map<String, Object> maskedValues;

    public MapCredentials(final Map<String, Object> values, final List<CredentialFieldEncryptionStatus> encryptedFieldStatuses) {
        this.values = values;
        this.encryptedFieldStatuses = encryptedFieldStatuses;
        this.encryptedFields = this.createEncryptedFields();
        this.maskedValues = this.createMaskedValues();
    }

    private Set<String> createEncryptedFields() {
        // A null status list means no field is masked.
        if (this.encryptedFieldStatuses == null) {
            return Set.of();
        }
        return this.encryptedFieldStatuses
                .stream()
                .filter(ef -> CredentialEncryptionType.ENCRYPTED.equals(ef.getType()))
                .map(CredentialFieldEncryptionStatus::getField)
                .collect(Collectors.toSet());
    }

    /**
     * Values must be non-null; a new HashMap is returned, so the original map is left unchanged.
     */
    private Map<String, Object> createMaskedValues() {
        final var maskedValues = new HashMap<String, Object>();
        this.values.forEach((name, value) -> {
            // Example: values {user=a, pass=b} with pass marked ENCRYPTED give masked {user=a,
            // pass=***}; a field marked encrypted but missing from values adds nothing.
            final var maskedValue = this.encryptedFields.contains(name) ? "***" : value;
            maskedValues.put(name, maskedValue);
        });
        return maskedValues;
    }
}
