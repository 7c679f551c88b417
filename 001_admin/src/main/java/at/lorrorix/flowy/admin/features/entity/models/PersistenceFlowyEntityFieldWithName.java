package at.lorrorix.flowy.admin.features.entity.models;

import at.lorrorix.flowy.core.entity.enums.EntityDataType;
import at.lorrorix.flowy.core.entity.enums.SearchType;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A field with its name. The old name only serves to match a renamed field, so it takes no part in
 * equality.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class PersistenceFlowyEntityFieldWithName extends PersistenceFlowyEntityField {
    private final String name;
    @EqualsAndHashCode.Exclude
    private final String oldName;

    public PersistenceFlowyEntityFieldWithName(
            final EntityDataType dataType,
            final boolean required,
            final SearchType searchType,
            final boolean unique,
            final boolean primaryKey,
            final PersistenceRelation relation,
            final String name,
            final String oldName,
            final Object defaultValue,
            final boolean sortable) {
        super(dataType, required, searchType, unique, primaryKey, relation, defaultValue, sortable);
        this.name = name;
        this.oldName = oldName;
    }
}
