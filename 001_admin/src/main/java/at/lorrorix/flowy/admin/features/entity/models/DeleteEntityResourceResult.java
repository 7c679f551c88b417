/*
 * Extends ResourceIdName with a list of usages, taking id, name and type from an
 * EntityResourceIdName.
 */
package at.lorrorix.flowy.admin.features.entity.models;

import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.models.ResourceIdName;

import java.util.List;

import lombok.Getter;

public class DeleteEntityResourceResult extends ResourceIdName {

    @Getter
    private final List<ResourceIdName> usages;

    public DeleteEntityResourceResult(
            final EntityResourceIdName entityResourceIdName,
            final List<ResourceIdName> usages) {
        // The type is mapped by constant name, so valueOf throws IllegalArgumentException for any
        // EntityResourceType constant missing from ResourceType.
        super(entityResourceIdName.getResourceId(), entityResourceIdName.getResourceName(),
                ResourceType.valueOf(entityResourceIdName.getResourceType().name()));
        this.usages = usages;
    }
}
