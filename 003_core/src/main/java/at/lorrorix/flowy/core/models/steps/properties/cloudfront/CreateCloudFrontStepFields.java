/*
 * Holds the input for a CloudFront creation step: two required domain values and an optional
 * comment, on top of the inherited target-object fields that equality also compares.
 */
package at.lorrorix.flowy.core.models.steps.properties.cloudfront;

import at.lorrorix.flowy.core.models.steps.properties.TargetObjectProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public final class CreateCloudFrontStepFields extends TargetObjectProperties {

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String domainName;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String domainId;

    /**
     * Has no constraint, so null is accepted.
     */
    private String distributionComment;
}
