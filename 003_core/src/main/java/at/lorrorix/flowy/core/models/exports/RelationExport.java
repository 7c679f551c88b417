/*
 * Carries one relation by field, relation type and target entity name.
 */
package at.lorrorix.flowy.core.models.exports;

import at.lorrorix.flowy.core.entity.enums.RelationType;

public record RelationExport(String field, RelationType type, String entityName) {
}
