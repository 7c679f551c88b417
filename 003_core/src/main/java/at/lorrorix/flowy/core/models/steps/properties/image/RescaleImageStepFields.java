package at.lorrorix.flowy.core.models.steps.properties.image;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Width and height are scripts that must give whole numbers of pixels.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class RescaleImageStepFields extends SourceImageStepFields {

    @NotBlank
    @Schema(description = "Supported: scripting, raw value.")
    private String width;

    @NotBlank
    @Schema(description = "Supported: scripting, raw value.")
    private String height;

}
