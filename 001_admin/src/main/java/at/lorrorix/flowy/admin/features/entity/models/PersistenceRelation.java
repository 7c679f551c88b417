package at.lorrorix.flowy.admin.features.entity.models;

import at.lorrorix.flowy.core.entity.enums.RelationType;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Relation of an entity field or stored column to another entity, by that entity's name.
 */
@AllArgsConstructor
@Getter
@EqualsAndHashCode
public class PersistenceRelation {
    private final String entityName;
    private final RelationType type;
}
