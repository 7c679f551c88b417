/*
 * Read-only copy of a FlowyEntityField's settings, plus a relation that Entity sets after
 * construction when a relation names this field.
 */
package at.lorrorix.flowy.admin.features.entity.models;

import at.lorrorix.flowy.core.entity.enums.EntityDataType;
import at.lorrorix.flowy.core.entity.enums.MatchingPattern;
import at.lorrorix.flowy.core.entity.enums.SearchType;
import at.lorrorix.flowy.core.entity.models.FlowyEntityField;

import lombok.Getter;
import lombok.Setter;

@Getter
public class EntityField {

    private final String name;
    private final String oldName;
    private final EntityDataType dataType;
    private final boolean isRequired;
    private final SearchType searchType;
    private final boolean isUnique;
    private final boolean isPrimaryKey;
    private final boolean isSortable;
    private final Object defaultValue;
    private final MatchingPattern matchingPattern;
    private final boolean isVisibleOnDatabrowser;


    /**
     * The only mutable member; stays null when no relation matches the field name.
     */
    @Setter
    private RelationId relation;


    /**
     * Package-private, so only code in this package, such as Entity, can create instances.
     */
    EntityField(final FlowyEntityField flowyEntityField) {
        this.name = flowyEntityField.getName();
        this.oldName = flowyEntityField.getOldName();
        this.dataType = flowyEntityField.getDataType();
        this.isRequired = flowyEntityField.isRequired();
        this.searchType = flowyEntityField.getSearchType();
        this.isUnique = flowyEntityField.isUnique();
        this.isPrimaryKey = flowyEntityField.isPrimaryKey();
        this.defaultValue = flowyEntityField.getDefaultValue();
        this.matchingPattern = flowyEntityField.getMatchingPattern();
        this.isSortable = flowyEntityField.isSortable();
        this.isVisibleOnDatabrowser = flowyEntityField.isVisibleOnDatabrowser();
    }

}
