/*
 * Builds the export form of a stored process credential from its entity and role entities. The
 * name and roles go to the parent export type, and the other settings are taken over from the
 * entity. Value contents are dropped: only their keys are kept.
 */
package at.lorrorix.flowy.admin.features.process_credential.models;

import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.models.CredentialFieldEncryptionStatus;
import at.lorrorix.flowy.core.models.ResourceExport;

import jakarta.validation.constraints.NotNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public final class ProcessCredentialExport extends ResourceExport {

    @NotNull
    private ProcessCredentialType type;

    @NotNull
    private ActiveStatus status;

    private Boolean isGdprRelevant;

    private Boolean isSystem;

    private Map<String, Object> adminOptions;

    private List<CredentialFieldEncryptionStatus> encryptedFields;

    private Map<String, Object> values;

    /**
     * Reads every field from the entity in one pass, so the export reflects the entity's state at
     * construction time.
     */
    public ProcessCredentialExport(
            final ProcessCredentialEntity entity,
            final List<ResourceRoleEntity> resourceRoleEntities) {
        super(entity.getName(), resourceRoleEntities);
        type = entity.getType();
        status = entity.getStatus();

        isGdprRelevant = entity.getIsGdprRelevant();
        isSystem = entity.getIsSystem();
        adminOptions = entity.getAdminOptions();
        encryptedFields = entity.getEncryptedFields();

        // Only the keys of the values are exported; their contents are left out
        if (Objects.nonNull(entity.getValues())) {
            // A HashMap is used because it accepts null values. For example, values
            // {"user":"a","password":"b"} become {"user":null,"password":null}. If the entity has
            // no values map, the values field stays null rather than becoming an empty map.
            final var voidValues = new HashMap<String, Object>();
            entity.getValues().keySet().forEach(key -> voidValues.put(key, null));
            values = voidValues;
        }
    }

}
