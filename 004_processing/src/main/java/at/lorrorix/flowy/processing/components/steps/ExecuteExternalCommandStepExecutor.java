/*
 * Turns the step's command and optional input expressions into a command string and stdin bytes by
 * running them through a script engine after cache variables are substituted. It then runs the
 * command through ExternalCommandExecutor with the step's timeout. The exit code, error output and
 * stdout are written to the event's cache, each only under a target name that is set. Stdout is
 * stored as UTF-8 text unless isBinary flags it, in which case it is stored as Base64. One engine
 * instance, chosen once per execution, evaluates both expressions.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.ExecuteExternalCommandStepProperties;
import at.lorrorix.flowy.processing.components.ExternalCommandExecutor;
import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.models.StepArguments;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public final class ExecuteExternalCommandStepExecutor implements StepExecutor<ExecuteExternalCommandStepProperties> {

    private final StepsCache stepsCache;
    private final ScriptVariablesApplier scriptVariablesApplier;
    private final ScriptEngineFactory scriptEngineFactory;
    private final ExternalCommandExecutor externalCommandExecutor;

    @Override
    public void execute(final StepArguments<ExecuteExternalCommandStepProperties> stepArguments) {
        var properties = stepArguments.getStep().getProperties();

        var scriptEngine = this.getScriptEngine(stepArguments);

        // The engine result is cast to String, so the command script must produce a string or a
        // ClassCastException stops the step before anything runs.
        String command = (String) this.executeScript(stepArguments, properties.getCommand(), scriptEngine);

        // Input stays null when no input expression is configured, including an empty one, so the
        // executor gets null rather than an empty byte array.
        byte[] input = null;
        if (properties.getInput() != null && !properties.getInput().isEmpty()) {
            var rawInput = (String) this.executeScript(stepArguments, properties.getInput(), scriptEngine);
            input = rawInput.getBytes(StandardCharsets.UTF_8);
        }

        var result = externalCommandExecutor.execute(command, input, properties.getTimeout());

        // Each output is stored only when its target name is set, so a step can capture any subset
        // of exit code, errors and output.
        if (properties.getResultCode() != null) {
            stepsCache.set(stepArguments.getEventEntity().getId(), properties.getResultCode(), result.exitValue());
        }

        if (properties.getResultErrors() != null) {
            stepsCache.set(stepArguments.getEventEntity().getId(), properties.getResultErrors(), result.errors());
        }

        if (properties.getTargetObject() != null) {
            var outputBytes = result.output();

            String output = this.isBinary(outputBytes)
                    ? Base64.getEncoder().encodeToString(result.output())
                    : new String(result.output(), StandardCharsets.UTF_8);

            stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), output);
        }
    }

    @Override
    public StepType getType() {
        return StepType.EXECUTE_EXTERNAL_COMMAND;
    }

    /**
     * Returns true at the first byte that, read as a char, is an ISO control character but not
     * whitespace. For example, a NUL byte makes the output binary, while tab, newline and carriage
     * return do not. An empty array returns false, so empty output is stored as an empty string.
     */
    public boolean isBinary(final byte[] bytes) {
        for (byte b : bytes) {
            var c = (char) b;

            if (!Character.isLetterOrDigit(c) && !Character.isWhitespace(c)) {
                if (Character.isISOControl(c)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A script engine set on the step overrides the one carried in StepArguments.
     */
    private ScriptEngine getScriptEngine(final StepArguments<ExecuteExternalCommandStepProperties> stepArguments) {
        var type = Objects.isNull(stepArguments.getStep().getProperties().getScriptEngine())
                ? stepArguments.getScriptEngine()
                : stepArguments.getStep().getProperties().getScriptEngine();
        return scriptEngineFactory.get(type);
    }

    /**
     * Takes the event's current cache variables, substitutes them into the script text, and also
     * passes the raw map to the engine so the script can use both. Nothing is written to the cache
     * between the command and input calls, so both see the same variables.
     */
    private Object executeScript(final StepArguments<ExecuteExternalCommandStepProperties> stepArguments,
            final String script, final ScriptEngine scriptEngine) {
        var cacheVariables = stepsCache.get(stepArguments.getEventEntity().getId());
        var preparedScript = scriptVariablesApplier.applyVariables(script, cacheVariables);

        var scriptBody = ScriptBody.builder()
                .resultScript(preparedScript)
                .variables(cacheVariables)
                .build();

        return scriptEngine.execute(scriptBody);
    }

}
