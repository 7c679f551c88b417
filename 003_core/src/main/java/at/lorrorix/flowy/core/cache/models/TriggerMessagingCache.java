/*
 * Caches a messaging trigger: the shared TriggerCache fields plus the messaging service, a
 * credential name, the credential values with their per-field encryption status, and the owning
 * process id. The entity constructor takes the credential as a separate, possibly null argument,
 * so the two credential fields are either both filled from it or both null. processId, credentials
 * and encryptedFields have setters and can be replaced later; service and credentialName are
 * fixed.
 */
package at.lorrorix.flowy.core.cache.models;

import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.entities.TriggerInstanceEntity;
import at.lorrorix.flowy.core.entities.TriggerMessagingEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.MessagingServiceType;
import at.lorrorix.flowy.core.models.CredentialFieldEncryptionStatus;

import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.springframework.lang.Nullable;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class TriggerMessagingCache extends TriggerCache {

    private Long processId;
    private final MessagingServiceType service;
    private final String credentialName;
    /**
     * Null when built without a credential, which is a different state from an empty map.
     */
    private Map<String, Object> credentials;
    private List<CredentialFieldEncryptionStatus> encryptedFields;

    public TriggerMessagingCache(final long id, final OffsetDateTime modifiedOn, final String name, final ActiveStatus status, final String comment, final Long processId, final short priority, final Set<String> instanceIds,
                                 final MessagingServiceType service, final String credentialName, final Map<String, Object> credentials, final List<CredentialFieldEncryptionStatus> encryptedFields) {
        super(id, modifiedOn, name, status, comment, priority, instanceIds);

        this.service = service;
        this.credentialName = credentialName;
        this.credentials = credentials;
        this.encryptedFields = encryptedFields;
        this.processId = processId;
    }

    /**
     * credentialName is copied from the entity while the values come from the processCredential
     * argument; this constructor does not link the two, so the caller decides which credential to
     * pass.
     */
    public TriggerMessagingCache(@NotNull final TriggerMessagingEntity triggerMessagingEntity, @Nullable final ProcessCredentialEntity processCredential) {
        super(triggerMessagingEntity.getId(), triggerMessagingEntity.getModifiedOn(), triggerMessagingEntity.getName(), triggerMessagingEntity.getStatus(),
          triggerMessagingEntity.getComment(), triggerMessagingEntity.getPriority(), triggerMessagingEntity.getInstances().stream().map(TriggerInstanceEntity::getInstanceId).collect(Collectors.toSet()));
        this.service = triggerMessagingEntity.getService();
        this.credentialName = triggerMessagingEntity.getCredentialName();
        this.credentials = processCredential == null ? null : processCredential.getValues();
        this.encryptedFields = processCredential == null ? null : processCredential.getEncryptedFields();
        // A missing process maps to null instead of failing on getId().
        this.processId = triggerMessagingEntity.getProcess() == null ? null : triggerMessagingEntity.getProcess().getId();
    }



}
