/*
 * Admin view of a process that adds the system flag and comment to the common resource status
 * fields, built from a process entity with or without its resource roles.
 */
package at.lorrorix.flowy.admin.features.process.models;

import at.lorrorix.flowy.admin.models.ResourceStatus;
import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;

import java.util.List;

import lombok.Getter;

@Getter
public class FlowyProcess extends ResourceStatus {

    private Boolean isSystem;
    private String comment;

    public FlowyProcess(final ProcessEntity entity) {
        super(entity);
        init(entity);
    }

    public FlowyProcess(final ProcessEntity entity, final List<ResourceRoleEntity> resourceRoleEntities) {
        super(entity, resourceRoleEntities);
        init(entity);
    }

    /**
     * Both constructors call this after the superclass has read the entity.
     */
    private void init(final ProcessEntity entity) {
        this.isSystem = entity.isSystem();
        this.comment = entity.getComment();
    }

}
