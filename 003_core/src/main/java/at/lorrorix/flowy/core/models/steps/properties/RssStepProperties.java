/*
 * Holds the validated settings for an RSS step: the URL to call, an optional credential, the paths
 * where the result and the response code are stored, and a wait limit. Bean Validation checks the
 * annotations, and the callSuper equality also compares the inherited script-engine fields.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.ScriptEngineStepProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class RssStepProperties extends ScriptEngineStepProperties {

    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    @Schema(description = "Supported: cache path, raw value.")
    @NotBlank(message = "Target URL must not be blank")
    private String targetUrl;

    /**
     * Paths must be "$." followed by word characters or dots, so "$.feed.items" passes and "$feed"
     * fails.
     */
    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
    private String targetObject;

    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Rest response code is not valid path")
    private String restResponseCode;

    @Min(value = 100, message = "Timeout must be greater than or equal to 100")
    @Max(value = 60_000, message = "Timeout must be less than or equal to 60000")
    private Integer timeout = 5000;
}
