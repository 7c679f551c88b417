package at.lorrorix.flowy.core.models.steps.properties.image;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * callSuper makes equality include the inherited rescale fields, not just the two positions.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public final class CropImageStepFields extends RescaleImageStepFields {

    /**
     * Used for cropping (shift) next to which horizontal position
     */
    @NotBlank
    private String positionX;

    /**
     * Used for cropping (shift) next to which vertical position
     */
    @NotBlank
    private String positionY;

}
