/*
 * Carries one field definition of an entity as submitted to the admin API, with Bean Validation
 * constraints on its name and data type and defaults for search type and data-browser visibility.
 */
package at.lorrorix.flowy.admin.features.entity.requests;

import at.lorrorix.flowy.core.entity.enums.EntityDataType;
import at.lorrorix.flowy.core.entity.enums.MatchingPattern;
import at.lorrorix.flowy.core.entity.enums.SearchType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class EntityFieldRequest {

    /**
     * Must start with a letter followed by letters, digits or underscores, at most 30 characters:
     * "order_id2" passes, "2order" fails.
     */
    @NotBlank
    @Size(max = 30)
    @Pattern(regexp = "^[A-Za-z]\\w*$")
    private String name;

    /**
     * Optional, since Size and Pattern both accept null.
     */
    @Size(max = 30)
    @Pattern(regexp = "^[A-Za-z]\\w*$")
    private String oldName;

    @NotNull
    private EntityDataType dataType;

    private boolean isRequired;

    private SearchType searchType = SearchType.NO;

    private boolean isUnique;

    private boolean isPrimaryKey;

    private boolean isSortable;

    private RelationRequest relation;

    private Object defaultValue;

    private MatchingPattern matchingPattern;

    private boolean isVisibleOnDatabrowser = true;

}
