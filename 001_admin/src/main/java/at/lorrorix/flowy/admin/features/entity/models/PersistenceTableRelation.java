/*
 * Describes a relation that is backed by a table and carries a foreign key name on top of the
 * inherited entity name and type. Equality and hash code include the superclass fields.
 */
package at.lorrorix.flowy.admin.features.entity.models;

import at.lorrorix.flowy.core.entity.enums.RelationType;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode(callSuper = true)
@Getter
public final class PersistenceTableRelation extends PersistenceRelation {

    private final String foreignKeyName;

    public PersistenceTableRelation(final String entityName, final RelationType type, final String foreignKeyName) {
        super(entityName, type);
        this.foreignKeyName = foreignKeyName;
    }
}
