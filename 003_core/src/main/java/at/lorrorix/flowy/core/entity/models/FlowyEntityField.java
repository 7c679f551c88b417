/*
 * Describes one configurable field of a dynamic entity: its name, previous name, value type,
 * constraints, search and sort behaviour, default and visibility. Lombok generates the getters,
 * setters, both constructors and field-wise equals and hashCode, so two instances are equal
 * exactly when every field matches.
 */
package at.lorrorix.flowy.core.entity.models;

import at.lorrorix.flowy.core.entity.enums.EntityDataType;
import at.lorrorix.flowy.core.entity.enums.MatchingPattern;
import at.lorrorix.flowy.core.entity.enums.SearchType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
public class FlowyEntityField implements Serializable {

    private String name;
    private String oldName;
    private EntityDataType dataType;
    private boolean isRequired;
    private SearchType searchType;
    private boolean isUnique;
    private boolean isPrimaryKey;
    private boolean isSortable;
    /**
     * Typed as Object, so Java serialization of the field fails unless the value stored here is
     * itself serializable.
     */
    private Object defaultValue;
    private MatchingPattern matchingPattern;
    /**
     * The true default applies only through the no-args constructor; the all-args constructor
     * overwrites it with whatever the caller passes.
     */
    private boolean isVisibleOnDatabrowser = true;

}
