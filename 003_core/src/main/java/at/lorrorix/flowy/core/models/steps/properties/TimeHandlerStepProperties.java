/*
 * Describes a time conversion step in which the action chooses both the operation and the class
 * Jackson builds for fields, and validation requires both. Rounding, formatting and difference
 * settings live in separate classes that fields cascades into.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.steps.TimeHandlerAction;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.time_handler.DifferenceFields;
import at.lorrorix.flowy.core.models.steps.properties.time_handler.FormattingFields;
import at.lorrorix.flowy.core.models.steps.properties.time_handler.RoundingFields;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Type id NONE keeps Jackson from writing or expecting a type id for this class itself.
 */
@Getter
@Setter
@EqualsAndHashCode
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public final class TimeHandlerStepProperties implements StepProperties {

    /**
     * The fields mapping below reads this value, so its JSON text must be one of the names listed
     * there.
     */
    @NotNull
    private TimeHandlerAction action;

    /**
     * EXTERNAL_PROPERTY takes the subtype id from the sibling action key rather than from inside
     * fields.
     */
    @Valid
    @NotNull
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "action")
    @JsonSubTypes({
            // Several names share a class: TIME_TO_SECONDS, MINUTES_TO_TIME and SECONDS_TO_TIME
            // all produce FormattingFields, while only TIME_TO_MINUTES produces RoundingFields.
            @JsonSubTypes.Type(value = RoundingFields.class, name = "TIME_TO_MINUTES"),
            @JsonSubTypes.Type(value = FormattingFields.class, name = "TIME_TO_SECONDS"),
            @JsonSubTypes.Type(value = FormattingFields.class, name = "MINUTES_TO_TIME"),
            @JsonSubTypes.Type(value = FormattingFields.class, name = "SECONDS_TO_TIME"),
            @JsonSubTypes.Type(value = DifferenceFields.class, name = "TIME_DIFFERENCE")
    })
    @Schema(description = """
            TIME_TO_MINUTES: RoundingFields,
            TIME_TO_SECONDS: FormattingFields,
            MINUTES_TO_TIME: FormattingFields,
            SECONDS_TO_TIME: FormattingFields,
            TIME_DIFFERENCE: DifferenceFields
            """)
    private Object fields;

}
