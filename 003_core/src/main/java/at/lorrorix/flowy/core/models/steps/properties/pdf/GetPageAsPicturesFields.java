/*
 * Input for a step that renders a PDF page as pictures, adding a page number to the inherited
 * source path and scale.
 */
package at.lorrorix.flowy.core.models.steps.properties.pdf;

import at.lorrorix.flowy.core.components.PathOrPositiveInt;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class GetPageAsPicturesFields extends SourceObjectFields {

    /**
     * Page number.
     */
    @NotEmpty
    @PathOrPositiveInt
    @Schema(description = "Supported: cache path, raw value.")
    private String pageNumber;

}
