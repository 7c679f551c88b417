/*
 * Carries a map of variable names to values for a step that sets variables; validation rejects a
 * null or empty map.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.StepProperties;

import jakarta.validation.constraints.NotEmpty;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class SetVariablesStepProperties implements StepProperties {

    @NotEmpty
    private Map<String, Object> set;
}
