/*
 * Immutable triple of field name, relation type and target entity name.
 */
package at.lorrorix.flowy.admin.features.entity.models;

import at.lorrorix.flowy.core.entity.enums.RelationType;

public record RelationExport(String field, RelationType type, String entityName) {}
