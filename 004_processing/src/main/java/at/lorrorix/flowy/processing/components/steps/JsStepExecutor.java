/*
 * Runs a JS step by passing its arguments to the shared ScriptStepExecutor with the JS engine
 * type, which performs all evaluation and result handling.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.ScriptEngineType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.LanguageStepProperties;
import at.lorrorix.flowy.processing.models.StepArguments;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class JsStepExecutor implements StepExecutor<LanguageStepProperties> {

    private final ScriptStepExecutor scriptStepExecutor;


    @Override
    public void execute(final StepArguments<LanguageStepProperties> stepArguments) {
        scriptStepExecutor.execute(stepArguments, ScriptEngineType.JS);
    }

    /**
     * Reports JS as the step type this executor handles.
     */
    @Override
    public StepType getType() {
        return StepType.JS;
    }

}
