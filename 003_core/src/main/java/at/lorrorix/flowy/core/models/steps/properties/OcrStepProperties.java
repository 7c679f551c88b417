/*
 * Binds an OCR step: an optional language and the cache path of the image to read, plus inherited
 * target-object state.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class OcrStepProperties extends TargetObjectProperties {

    @Schema(description = "Supported: cache path, raw value.")
    private String language;

    /**
     * Required, and it must be a full "$." path such as "$.scan.page".
     */
    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Image is not valid path")
    private String image;

}
