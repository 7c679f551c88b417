/*
 * Helpers that inspect an entity's field list and build display names for generated resources. The
 * naming methods build on each other: createParentProcessName is createName plus a fixed suffix.
 */
package at.lorrorix.flowy.admin.features.entity.resources.components;

import at.lorrorix.flowy.admin.features.entity.enums.EntityActionType;
import at.lorrorix.flowy.core.entity.enums.EntityDataType;
import at.lorrorix.flowy.core.entity.models.FlowyEntityField;
import at.lorrorix.flowy.core.enums.ResourceType;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public final class EntityFieldProcessor {

    /**
     * PK, AutoIncrement
     */
    public boolean notPrimaryAutoIncrementedKey(final FlowyEntityField field) {
        // True unless the field is a primary key of type BIGINT or INTEGER. For example, a VARCHAR
        // primary key returns true, and an INTEGER primary key returns false.
        return !field.isPrimaryKey() || !Set.of(EntityDataType.BIGINT, EntityDataType.INTEGER).contains(field.getDataType());
    }

    public String getPrimaryKey(final List<FlowyEntityField> fields) {
        // With several primary-key fields, findAny may return any one of them; with none,
        // orElseThrow throws NoSuchElementException.
        return fields.stream()
                .filter(FlowyEntityField::isPrimaryKey)
                .map(FlowyEntityField::getName)
                .findAny()
                .orElseThrow();
    }

    public String createName(
            final String entityName,
            final EntityActionType actionType,
            final ResourceType resourceType,
            final boolean isSystem
    ) {
        // For entity "Order" with isSystem true, the result is "Order: " plus the action's string
        // form, " SYSTEM", then the resource type name in lower case with underscores turned into
        // spaces.
        return entityName + ": " + actionType + (isSystem ? " SYSTEM" : "") + " " + resourceType.name().toLowerCase().replace("_", " ");
    }

    public String createParentProcessName(
            final String entityName,
            final EntityActionType actionType,
            final ResourceType resourceType,
            final boolean isSystem
    ) {
        return createName(entityName, actionType, resourceType, isSystem) + " for REST";
    }

}
