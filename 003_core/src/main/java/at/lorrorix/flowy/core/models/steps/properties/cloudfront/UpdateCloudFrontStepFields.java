/*
 * Holds the input for an update step: a required distribution id and an optional comment, plus
 * inherited target-object fields that equality includes.
 */
package at.lorrorix.flowy.core.models.steps.properties.cloudfront;

import at.lorrorix.flowy.core.models.steps.properties.TargetObjectProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public final class UpdateCloudFrontStepFields extends TargetObjectProperties {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String distributionId;
    /**
     * Unvalidated, so it may be null.
     */
    private String distributionComment;
}
