package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.steps.FlowyCacheAction;
import at.lorrorix.flowy.core.models.steps.StepProperties;

import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Reads the cached file at sourceObject and stores it, converted, at targetObject.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class FlowyCacheStepProperties extends SourceTarget implements StepProperties {

    @NotNull
    private FlowyCacheAction action;

    /**
     * When set, a missing file gives null instead of failing the step.
     */
    private boolean nullIfNotExists;

}
