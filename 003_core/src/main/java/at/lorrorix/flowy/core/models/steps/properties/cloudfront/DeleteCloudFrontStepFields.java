/*
 * Holds the one required distribution id for a delete step; it has no target-object base and
 * implements Serializable directly.
 */
package at.lorrorix.flowy.core.models.steps.properties.cloudfront;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.Data;

@Data
public final class DeleteCloudFrontStepFields implements Serializable {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String distributionId;
}
