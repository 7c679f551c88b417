/*
 * Builds the admin view of a messaging trigger from its stored entity. It adds the messaging
 * service and the credential name to the common trigger data that the base class copies.
 */
package at.lorrorix.flowy.admin.features.trigger.messaging.models;

import at.lorrorix.flowy.admin.annotations.OrderExclude;
import at.lorrorix.flowy.admin.features.trigger.Trigger;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TriggerMessagingEntity;
import at.lorrorix.flowy.core.enums.MessagingServiceType;

import java.util.List;

import lombok.Getter;

@Getter
public final class TriggerMessaging extends Trigger {

    private MessagingServiceType service;

    @OrderExclude
    private String credentialName;

    public TriggerMessaging(final TriggerMessagingEntity e) {
        super(e);
        init(e);
    }

    public TriggerMessaging(
        final TriggerMessagingEntity e,
        final List<ResourceRoleEntity> resourceRoleEntities
    ) {
        super(e, resourceRoleEntities);
        init(e);
    }

    /**
     * Both constructors call this after the base constructor, so the two messaging fields are
     * filled the same way whether or not resource roles were given.
     */
    private void init(final TriggerMessagingEntity e) {
        this.service = e.getService();
        // The entity holds the credential by name.
        this.credentialName = e.getCredentialName();
    }
}
