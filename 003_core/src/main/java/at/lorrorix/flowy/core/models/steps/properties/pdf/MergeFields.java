/*
 * Input for a PDF merge step, naming the documents to combine.
 */
package at.lorrorix.flowy.core.models.steps.properties.pdf;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class MergeFields extends BasePdfFields {

    /**
     * Typed as Object so it can hold either one path string or a list of paths; only null is
     * rejected here.
     */
    @NotNull
    @Schema(description = "Supported: cache path, list of cache paths.")
    private Object sourceObjects;
}
