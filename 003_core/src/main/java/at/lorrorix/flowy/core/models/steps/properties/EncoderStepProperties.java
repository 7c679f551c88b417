/*
 * Configures an encoder step as one required action applied to a non-empty list of conversions;
 * the custom EncoderStep constraint also checks the class as a whole.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.components.EncoderStep;
import at.lorrorix.flowy.core.enums.steps.EncoderAction;
import at.lorrorix.flowy.core.models.steps.StepProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EncoderStep
@Getter
@Setter
@EqualsAndHashCode
public final class EncoderStepProperties implements StepProperties {

    @NotNull
    private EncoderAction action;

    /**
     * Every element is an EncoderSourceTarget and so can carry encodings, though the schema lists
     * only CHANGE_ENCODING as using that type.
     */
    @NotEmpty
    @Schema(description = "URL_ENCODE: SourceTarget,\nURL_DECODE: SourceTarget,\n"
            + "ENCODE_HTML_SPECIAL_CHARS: SourceTarget,\nREMOVE_HTML_TAGS: SourceTarget,"
            + "\nCHANGE_ENCODING: EncoderSourceTarget,"
            + "\nBASE64_ENCODE: SourceTarget,\nBASE64_DECODE: SourceTarget\n")
    private List<EncoderSourceTarget> converts;

}
