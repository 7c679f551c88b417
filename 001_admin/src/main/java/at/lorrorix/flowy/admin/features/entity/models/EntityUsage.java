/*
 * One usage: entity id, field name and relation type.
 */
package at.lorrorix.flowy.admin.features.entity.models;

import at.lorrorix.flowy.core.entity.enums.RelationType;

public record EntityUsage(
        long entityId,
        String field,
        RelationType type
) {
}
