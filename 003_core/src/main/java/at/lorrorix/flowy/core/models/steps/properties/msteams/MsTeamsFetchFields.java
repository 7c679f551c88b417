/*
 * Validated, serializable parameters for fetching chat messages. Most string fields accept either
 * a cache path or a raw value, as their schema descriptions state.
 */
package at.lorrorix.flowy.core.models.steps.properties.msteams;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class MsTeamsFetchFields implements Serializable {

    @NotBlank
    @Schema(description = "ID of the Microsoft Teams chat. Supported: cache path, raw value.")
    private String chatId;

    @Schema(description = "Supported: cache path, raw value.")
    private String sinceTimestamp;

    @Min(value = 1)
    @Schema(description = "Maximum number of messages to fetch per page. Optional. Min: 1.")
    private int pageSize = 10;

    @Schema(description = "Supported: cache path, raw value.")
    private String nextPageLink;

    /**
     * The value must be "$." followed by word characters or dots. For example, "$.result.messages"
     * matches and "result" does not.
     */
    @NotBlank
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
    @Schema(description = "Supported: cache path, raw value.")
    private String targetObject;

}
