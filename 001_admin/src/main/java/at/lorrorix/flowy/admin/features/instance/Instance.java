/*
 * Read-only admin view of an instance, copied field by field from an InstanceEntity; the paged
 * list returns it and InstanceFull extends it.
 */
package at.lorrorix.flowy.admin.features.instance;

import at.lorrorix.flowy.core.instance.entities.InstanceEntity;
import at.lorrorix.flowy.core.instance.enums.InstanceType;

import java.time.OffsetDateTime;

import lombok.Getter;

@Getter
class Instance {
    private final long id;
    private final String name;
    private final InstanceType type;
    private final OffsetDateTime heartbeat;
    private final OffsetDateTime createdOn;
    private final String ipAddress;
    private final String timezone;

    /**
     * Takes the entity's values at construction time, so later changes to the entity do not show
     * here; the entity must not be null.
     */
    public Instance(final InstanceEntity instanceEntity) {
        id = instanceEntity.getId();
        name = instanceEntity.getName();
        type = instanceEntity.getType();
        heartbeat = instanceEntity.getHeartbeat();
        createdOn = instanceEntity.getCreatedOn();
        ipAddress = instanceEntity.getIpAddress();
        timezone = instanceEntity.getTimezone();
    }
}
