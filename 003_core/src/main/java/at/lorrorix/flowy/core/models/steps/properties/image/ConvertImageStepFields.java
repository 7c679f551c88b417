/*
 * Adds the output image format to the inherited source; equality also compares source.
 */
package at.lorrorix.flowy.core.models.steps.properties.image;

import at.lorrorix.flowy.core.enums.ImageType;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public final class ConvertImageStepFields extends SourceImageStepFields {

    /**
     * Format the image is written in.
     */
    @NotNull
    private ImageType type;

}
