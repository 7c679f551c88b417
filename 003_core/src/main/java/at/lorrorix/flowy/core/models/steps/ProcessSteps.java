/*
 * Holds a process definition as a script engine plus a list of typed steps, with Lombok-generated
 * accessors and equality; bean validation applies the class-level and field-level constraints
 * shown here.
 */
package at.lorrorix.flowy.core.models.steps;

import at.lorrorix.flowy.core.components.ValidSteps;
import at.lorrorix.flowy.core.enums.ScriptEngineType;
import at.lorrorix.flowy.core.validation.StepsIdsUniqueConstraint;

import jakarta.validation.constraints.NotEmpty;

import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@StepsIdsUniqueConstraint
public final class ProcessSteps implements Serializable {

    /**
     * Starts as JS on every new instance, but the generated setter may replace it, including with
     * null.
     */
    private ScriptEngineType scriptEngine = ScriptEngineType.JS;
    @ValidSteps
    @NotEmpty
    private List<Step<StepProperties>> steps;

}
