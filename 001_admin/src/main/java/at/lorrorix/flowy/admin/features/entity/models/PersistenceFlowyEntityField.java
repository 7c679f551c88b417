/*
 * Field settings used to compare the entity and the persisted form; Lombok equals and hashCode
 * cover every member, so two fields match only if all of them agree.
 */
package at.lorrorix.flowy.admin.features.entity.models;

import at.lorrorix.flowy.core.entity.enums.EntityDataType;
import at.lorrorix.flowy.core.entity.enums.SearchType;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@EqualsAndHashCode
public class PersistenceFlowyEntityField {
    private final EntityDataType dataType;
    private final boolean required;
    @Setter
    private SearchType searchType;
    private final boolean unique;
    private final boolean primaryKey;
    @Setter
    private PersistenceRelation relation;
    /**
     * Neither final nor settable, so only the constructor sets it, yet it still counts in
     * equality.
     */
    private Object defaultValue;
    @Setter
    private boolean sortable;
}
