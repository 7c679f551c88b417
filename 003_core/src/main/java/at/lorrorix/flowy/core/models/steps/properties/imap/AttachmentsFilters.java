/*
 * Adds a required JSONPath target, such as $.fetchEmailStep.attachments, to the inherited email id
 * filter.
 */
package at.lorrorix.flowy.core.models.steps.properties.imap;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Because callSuper is true, equals and hashCode also compare the inherited emailId.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public final class AttachmentsFilters extends EmailIdFilters {

    /**
     * Jsonpath variable path. For example: $.fetchEmailStep.attachments
     */
    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
    private String targetObject;

}
