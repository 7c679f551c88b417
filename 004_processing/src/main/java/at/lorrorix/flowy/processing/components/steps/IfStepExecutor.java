/*
 * Runs a conditional step. It evaluates the step's query as a script against the event's cached
 * variables, and only when the result is true does it hand each nested step, in list order, to the
 * shared steps executor. The script engine is the step's own when set, otherwise the one carried
 * in the arguments. The variables come from the steps cache keyed by the event entity id, so
 * values written there by earlier steps of the same event are visible to the condition.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.IfStepProperties;
import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.StepsExecutor;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.models.StepArguments;

import java.util.Map;

import org.springframework.context.annotation.Lazy;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
public final class IfStepExecutor implements StepExecutor<IfStepProperties> {
	private final StepsCache stepsCache;
	private final ScriptEngineFactory scriptEngineFactory;
	private final StepsExecutor stepsExecutor;
	private final ScriptVariablesApplier scriptVariablesApplier;

	public IfStepExecutor(final @NonNull StepsCache stepsCache,
			final @NonNull ScriptEngineFactory scriptEngineFactory,
			final @Lazy @NonNull StepsExecutor stepsExecutor,
			final @NonNull ScriptVariablesApplier scriptVariablesApplier) {
		this.stepsCache = stepsCache;
		this.scriptEngineFactory = scriptEngineFactory;
		this.stepsExecutor = stepsExecutor;
		this.scriptVariablesApplier = scriptVariablesApplier;
	}

	@Override
	public void execute(final @NonNull StepArguments<IfStepProperties> stepArguments) {
		final var properties = stepArguments.getStep().getProperties();
		final var variables = this.stepsCache.get(stepArguments.getEventEntity().getId());
		final var scriptEngine = this.getScriptEngine(stepArguments);
		// The cast unboxes through Boolean, so a null script result throws NullPointerException
		// and a non-Boolean result, such as the string "true", throws ClassCastException.
		final var isTrue = (boolean) this.executeScript(properties.getQuery(), variables, scriptEngine);

		if (isTrue) {
			// Each child gets fresh StepArguments copying the parent's event entity, child event
			// id, history process id and debug flag; the engine passed on is the one from the
			// incoming arguments, not this step's override.
			properties.getSteps().forEach(step -> this.stepsExecutor.executeStep(new StepArguments<StepProperties>(
				stepArguments.getEventEntity(),
				stepArguments.getScriptEngine(),
				stepArguments.getChildEventId(),
				step,
				stepArguments.getHistoryProcessId(),
				stepArguments.isProcessDebugLogEnabled())));
		}
	}

	@Override
	public StepType getType() {
		return StepType.IF;
	}

	private ScriptEngine getScriptEngine(final @NonNull StepArguments<IfStepProperties> stepArguments) {
		// A per-step engine takes precedence; a null one means falling back to the engine
		// inherited through the arguments.
		final var type = stepArguments.getStep().getProperties().getScriptEngine() == null ? stepArguments.getScriptEngine() : stepArguments.getStep().getProperties().getScriptEngine();
		return this.scriptEngineFactory.get(type);
	}

	private Object executeScript(final @NonNull String condition, final @NonNull Map<String, Object> variables, final @NonNull ScriptEngine scriptEngine) {
		// The variables are substituted into the condition text and are also passed to the engine
		// inside the script body.
		final var preparedScript = this.scriptVariablesApplier.applyVariables(condition, variables);
		final var scriptBody = ScriptBody.builder()
			.resultScript(preparedScript)
			.variables(variables)
			.build();
		return scriptEngine.execute(scriptBody);
	}
}
