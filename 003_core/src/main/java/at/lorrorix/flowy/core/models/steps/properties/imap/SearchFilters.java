/*
 * Describes an IMAP search with a required JSONPath target and the unvalidated sender, recipient,
 * subject, body, read type and result-limit fields.
 */
package at.lorrorix.flowy.core.models.steps.properties.imap;

import at.lorrorix.flowy.core.enums.FetchImapReadType;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.io.Serializable;

import lombok.Data;

@Data
public final class SearchFilters implements Serializable {

    /**
     * Jsonpath variable path. For example: $.fetchEmailStep.results
     */
    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
    private String targetObject;

    private String sender;
    private String recipient;
    private String subject;
    private String body;
    /**
     * The read type defaults to ALL when it is not set.
     */
    private FetchImapReadType readType = FetchImapReadType.ALL;
    /**
     * The result limit is a string, and no numeric format is checked for it here.
     */
    private String maxResults;

}
