package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.properties.timer.StartTimeTimerStepFields;
import at.lorrorix.flowy.core.steps.timer.TimerAction;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * START stores the current instant at targetObject; END stores the milliseconds since the instant
 * found at fields.startTime.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class TimerStepProperties extends TargetObjectProperties {

    @NotNull
    private TimerAction action;

    @Valid
    @Schema(description = "START: null, END: StartTimeTimerStepFields")
    private StartTimeTimerStepFields fields;

}
