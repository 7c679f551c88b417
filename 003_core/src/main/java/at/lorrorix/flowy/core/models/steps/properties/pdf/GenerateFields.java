/*
 * Validated, serializable input for a PDF generation step: a required text template, an optional
 * locale and an optional variables map.
 */
package at.lorrorix.flowy.core.models.steps.properties.pdf;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class GenerateFields extends BasePdfFields {

    @NotNull
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String textTemplate;

    @Size(min = 2, max = 2)
    private String locale;

    /**
     * Null by default, so an absent map stays null rather than empty.
     */
    @Schema(description = "Supported: cache paths, raw values.")
    private Map<String, String> variables = null;
}
