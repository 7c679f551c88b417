/*
 * Names a resource by id, name and EntityResourceType, parsing the type from a string.
 */
package at.lorrorix.flowy.admin.features.entity.models;

import at.lorrorix.flowy.admin.features.entity.enums.EntityResourceType;

import lombok.Getter;

@Getter
public class EntityResourceIdName {

    private final long resourceId;

    private final String resourceName;

    private final EntityResourceType resourceType;


    public EntityResourceIdName(final long resourceId, final String resourceName, final String resourceType) {
        this.resourceId = resourceId;
        this.resourceName = resourceName;
        // Parsing needs the exact constant name: an unknown string throws
        // IllegalArgumentException, and null throws NullPointerException.
        this.resourceType = EntityResourceType.valueOf(resourceType);
    }
}
