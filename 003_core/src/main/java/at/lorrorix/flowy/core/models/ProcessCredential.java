/*
 * Read model of a process credential. BaseResource first fills the common fields and the optional
 * roles, then init copies type, status, flags, values, admin options and per-field encryption
 * statuses from the same entity.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
public final class ProcessCredential extends BaseResource {

    private ProcessCredentialType type;
    private ActiveStatus status;
    private Boolean isGdprRelevant;
    private Boolean isSystem;
    private List<CredentialFieldEncryptionStatus> encryptedFields;
    private Object adminOptions;

    /**
     * The only field that callers can replace after construction.
     */
    @Setter
    private Map<String, Object> values;

    public ProcessCredential(final ProcessCredentialEntity entity) {
        super(entity);
        this.init(entity);
    }

    public ProcessCredential(final ProcessCredentialEntity entity, final List<ResourceRoleEntity> resourceRoleEntities) {
        super(entity, resourceRoleEntities);
        this.init(entity);
    }

    /**
     * Runs after the super constructor, so the inherited fields are already set; isGdprRelevant
     * and isSystem are boxed and take whatever the entity holds, including null.
     */
    private void init(final ProcessCredentialEntity entity) {
        this.type = entity.getType();
        this.status = entity.getStatus();
        this.isGdprRelevant = entity.getIsGdprRelevant();
        this.isSystem = entity.getIsSystem();
        this.values = entity.getValues();
        this.adminOptions = entity.getAdminOptions();
        this.encryptedFields = entity.getEncryptedFields();
    }
}
