/*
 * Runs a Groovy script step by passing it to the shared script step executor with the Groovy
 * engine type.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.ScriptEngineType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.LanguageStepProperties;
import at.lorrorix.flowy.processing.models.StepArguments;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public final class GroovyStepExecutor implements StepExecutor<LanguageStepProperties> {

    private final ScriptStepExecutor scriptStepExecutor;

    @Override
    public void execute(final StepArguments<LanguageStepProperties> stepArguments) {
        // The step arguments pass through unchanged; choosing the engine is all this class adds.
        scriptStepExecutor.execute(stepArguments, ScriptEngineType.GROOVY);
    }

    @Override
    public StepType getType() {
        return StepType.GROOVY;
    }

}
