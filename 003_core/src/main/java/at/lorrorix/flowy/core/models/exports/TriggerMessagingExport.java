/*
 * Turns a messaging trigger entity into an export, keeping the service type and credential name
 * and reducing the linked entity and process objects to their names.
 */
package at.lorrorix.flowy.core.models.exports;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TriggerMessagingEntity;
import at.lorrorix.flowy.core.enums.MessagingServiceType;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public final class TriggerMessagingExport extends TriggerExport {

    private String processName;

    @NotNull
    private MessagingServiceType service;

    private String credentialName;

    private String entityName;

    public TriggerMessagingExport(final TriggerMessagingEntity entity, final List<ResourceRoleEntity> resourceRoleEntities) {
        super(entity, resourceRoleEntities);
        service = entity.getService();
        credentialName = entity.getCredentialName();
        // With no linked entity the name is set to null instead of failing; the process check
        // below leaves processName at its null default in the same case.
        entityName = entity.getEntity() == null ? null : entity.getEntity().getName();
        if (entity.getProcess() != null) {
            processName = entity.getProcess().getName();
        }
    }

}
