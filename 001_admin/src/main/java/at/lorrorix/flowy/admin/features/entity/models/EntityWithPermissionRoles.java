/*
 * Resource status data extended with four permission flags: read, create, update and delete.
 */
package at.lorrorix.flowy.admin.features.entity.models;

import at.lorrorix.flowy.admin.models.ResourceStatus;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;

import java.time.OffsetDateTime;

import lombok.Getter;

@Getter
public class EntityWithPermissionRoles extends ResourceStatus {

    private final boolean hasRead;
    private final boolean hasCreate;
    private final boolean hasUpdate;
    private final boolean hasDelete;


    /**
     * Takes each flag as given; status data goes to ResourceStatus unchanged.
     */
    public EntityWithPermissionRoles(
            final long id,
            final String name,
            final OffsetDateTime createdOn,
            final OffsetDateTime modifiedOn,
            final ActiveStatus status,
            final boolean hasRead,
            final boolean hasCreate,
            final boolean hasUpdate,
            final boolean hasDelete
    ) {
        super(id, name, createdOn, modifiedOn, status);
        this.hasRead = hasRead;
        this.hasCreate = hasCreate;
        this.hasUpdate = hasUpdate;
        this.hasDelete = hasDelete;
    }

    /**
     * Sets all four flags to true whatever the entity holds; only status data comes from the
     * entity.
     */
    public EntityWithPermissionRoles(final FlowyEntity entity) {
        super(entity);
        hasRead = true;
        hasCreate = true;
        hasUpdate = true;
        hasDelete = true;
    }
}
