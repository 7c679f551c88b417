/*
 * Abstract step properties that carry their own script engine setting.
 */
package at.lorrorix.flowy.core.models.steps;

import at.lorrorix.flowy.core.enums.ScriptEngineType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public abstract class ScriptEngineStepProperties implements StepProperties {

    /**
     * Unlike ProcessSteps, there is no default here, so it stays null until set.
     */
    private ScriptEngineType scriptEngine;

}
