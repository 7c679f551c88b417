/*
 * Export form of a messaging trigger. Alongside the base export data it carries the service type
 * and the names, not ids, of the linked credential and entity, with Lombok accessors and a
 * no-argument constructor.
 */
package at.lorrorix.flowy.admin.features.trigger.messaging.models;

import at.lorrorix.flowy.admin.features.trigger.TriggerExport;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TriggerMessagingEntity;
import at.lorrorix.flowy.core.enums.MessagingServiceType;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
public final class TriggerMessagingExport extends TriggerExport {

    @NotNull
    private MessagingServiceType service;

    private String credentialName;

    private String entityName;

    public TriggerMessagingExport(
        final TriggerMessagingEntity e,
        final List<ResourceRoleEntity> resourceRoleEntities
    ) {
        super(e, resourceRoleEntities);
        this.service = e.getService();
        // The name is read from the linked credential object itself, so a trigger without one
        // exports a null credentialName.
        if (e.getCredential() != null) {
            this.credentialName = e.getCredential().getName();
        }
        // The linked entity gets the same null handling.
        this.entityName = (e.getEntity() == null) ? null : e.getEntity().getName();
    }
}
