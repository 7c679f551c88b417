/*
 * Runs Python for each entry of the step's set map and stores each result at that entry's cache
 * path. Credentials are resolved once per step, while the cache is read again for each entry, so
 * an entry sees results stored by the entries handled before it. Placeholders in the scripts are
 * filled from cache values and credentials, and the same values are also passed to the engine as
 * variables. Byte array results are stored as files and every other result as a plain value.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.ScriptEngineType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.PythonStepProperties;
import at.lorrorix.flowy.processing.components.CacheFilePreparer;
import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.models.StepArguments;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class PythonStepExecutor implements StepExecutor<PythonStepProperties> {

    private final StepsCache stepsCache;
    private final ScriptEngineFactory scriptEngineFactory;
    private final CredentialsManager credentialsManager;
    private final ScriptVariablesApplier scriptVariablesApplier;
    private final CacheFilePreparer cacheFilePreparer;


    @Override
    public void execute(final StepArguments<PythonStepProperties> stepArguments) {
        // Credentials are resolved once, before the loop, and shared by every script of the step.
        final Map<String, Object> credentialValues = getCredentialValues(stepArguments);
        final var properties = stepArguments.getStep().getProperties();

        properties.getSet().forEach((path, script) -> {
            // The cache is read again for each entry, so values written by an earlier entry of
            // this step are visible to later ones.
            final Map<String, Object> cacheVariables = stepsCache.get(stepArguments.getEventEntity().getId());
            final Map<String, Object> preparedVariables = cacheFilePreparer.prepareByteMap(cacheVariables);
            final Map<String, Object> variables = new HashMap<>();

            // The result script gets its placeholders filled from the prepared cache values and
            // the credentials before it runs.
            final String resultScript = scriptVariablesApplier.apply(script.getResult(), preparedVariables, credentialValues);
            variables.putAll(preparedVariables);
            // Credentials are added after the cache values, so a credential wins when both use the
            // same key.
            variables.putAll(credentialValues);

            final var scriptBodyBuilder = ScriptBody.builder()
                    .resultScript(resultScript)
                    .variables(variables)
                    .libraries(properties.getLibrariesNames());

            final String executionScript = script.getExecution();

            // The execution script is optional; when it is absent, only the result script is run.
            if (executionScript != null) {
                final String program = scriptVariablesApplier.apply(executionScript, preparedVariables, credentialValues);
                scriptBodyBuilder.executionScript(program);
            }

            final Object value = scriptEngineFactory.get(ScriptEngineType.PYTHON).execute(scriptBodyBuilder.build());

            // A byte array result is stored as a file for this step log; anything else, null
            // included, is stored as a plain value.
            if (value instanceof byte[] bytes) {
                stepsCache.setFile(
                        stepArguments.getEventEntity().getId(),
                        stepArguments.getStepLogId(),
                        path,
                        null,
                        bytes
                );
            } else {
                stepsCache.set(stepArguments.getEventEntity().getId(), path, value);
            }
        });
    }


    @Override
    public StepType getType() {
        return StepType.PYTHON;
    }


    private Map<String, Object> getCredentialValues(final StepArguments<PythonStepProperties> stepArguments) {
        final String credentialName = stepsCache.safeGet(
                stepArguments.getEventEntity().getId(),
                stepArguments.getStep().getProperties().getCredentialName(),
                String.class
        );

        // Without a credential name an empty map is returned, so the scripts get no credential
        // variables.
        return credentialName != null ? credentialsManager.getMapValues(credentialName) : new HashMap<>();
    }
}
