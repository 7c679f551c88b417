package at.lorrorix.flowy.core.models.steps.properties.image;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.Data;

/**
 * For INFO the source is a cached image file; for DOWNLOAD it resolves to the URL to fetch.
 */
@Data
public class SourceImageStepFields implements Serializable {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String source;

}
