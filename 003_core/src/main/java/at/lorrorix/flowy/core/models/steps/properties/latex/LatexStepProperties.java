/*
 * Couples a LaTeX action with its settings object; Jackson picks the settings class from the
 * action value.
 */
package at.lorrorix.flowy.core.models.steps.properties.latex;

import at.lorrorix.flowy.core.enums.steps.LatexAction;
import at.lorrorix.flowy.core.models.steps.properties.TargetObjectProperties;
import at.lorrorix.flowy.core.models.steps.properties.pdf.GenerateFields;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * GENERATE renders a LaTeX text template and stores the compiled PDF at targetObject.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public final class LatexStepProperties extends TargetObjectProperties {

    /**
     * Also serves as the type id key for fields.
     */
    @NotNull
    private LatexAction action;

    @Valid
    @NotNull
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "action")
    @JsonSubTypes({
            // GENERATE is the only mapped id and reuses GenerateFields from the pdf package.
            @JsonSubTypes.Type(value = GenerateFields.class, name = "GENERATE")
    })
    @Schema(description = "GENERATE: GenerateFields")
    private Object fields;

}
