/*
 * Base input for PDF steps that read a cached document, giving its path and a scale factor.
 */
package at.lorrorix.flowy.core.models.steps.properties.pdf;

import at.lorrorix.flowy.core.components.PathOrFloat;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class SourceObjectFields extends BasePdfFields {

    /**
     * The whole value must match, so "$.doc.file" passes while "doc.file" or "$." fail.
     */
    @NotNull
    @NotBlank
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Child event id path is not valid path")
    private String sourceObject;

    /**
     * A string, so that it can hold either a cache path or a number; it defaults to "1".
     */
    @NotNull
    @PathOrFloat(leastValue = .1f, greatestValue = 100f)
    @Schema(description = "Supported: cache path, raw value between 0.1 and 100")
    private String scale = "1";
}
