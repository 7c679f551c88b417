/*
 * Holds the settings of a step that renders a text template as an image. Bean validation requires
 * a non-blank template and an image type.
 */
package at.lorrorix.flowy.core.models.steps.properties.image;

import at.lorrorix.flowy.core.enums.ImageType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * Renders an HTML text template and draws it as an image of the given type.
 */
@Data
public final class FromTemplateImageStepFields implements Serializable {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String textTemplate;

    @Size(min = 2, max = 2)
    private String locale;

    @Schema(description = "Supported: cache paths, raw values.")
    private Map<String, String> variables;

    @NotNull
    private ImageType type;

}
