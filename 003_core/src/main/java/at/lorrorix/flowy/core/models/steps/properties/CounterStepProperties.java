package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.steps.CounterAction;

import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * The counter is read from and written back to the target object.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class CounterStepProperties extends TargetObjectProperties {

    @NotNull
    private CounterAction action;

}
