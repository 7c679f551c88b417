/*
 * Builds a chat-completion request from the step's properties, sends it through the DeepSeek
 * client and stores the reply body in the steps cache under the step's target object for the
 * current event. Each message's content is produced by running it as a script in the chosen
 * engine, with the event's cached values and the credential's values as variables. The credential
 * name is resolved from the cache twice per execution. The first lookup returns a plain map of
 * values for the scripts, and the second returns typed values for the API call.
 */
package at.lorrorix.flowy.processing.steps.deepseek;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.ScriptEngineType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.credentials.values.DeepSeekCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.deepseek.DeepSeekStepProperties;
import at.lorrorix.flowy.core.steps.deepseek.DeepSeek;
import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.components.steps.StepExecutor;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class DeepSeekStepExecutor implements StepExecutor<DeepSeekStepProperties> {
    /**
     * Shared per-event store keyed by the event entity id. It supplies script variables and
     * credential names, and it receives the response.
     */
    private final StepsCache stepsCache;
    private final DeepSeek deepSeek;
    private final CredentialsManager credentialsManager;
    private final ScriptEngineFactory scriptEngineFactory;
    private final ScriptVariablesApplier scriptVariablesApplier;
    private final ObjectMapper objectMapper;

    @SneakyThrows
    @Override
    public void execute(@NonNull final StepArguments<DeepSeekStepProperties> stepArguments) {
        final DeepSeekStepProperties properties = stepArguments.getStep().getProperties();
        // The map form of the credential is fetched before the body is built because every message
        // script receives these values as variables.
        final var credentialValues = getCredentialValues(stepArguments);
        final String body = createBody(stepArguments, credentialValues);
        // The debug log holds the complete serialized request, including every script's output.
        stepArguments.setDebugLog(body);

        final Object response = deepSeek
                .completions(getCredentials(stepArguments), body)
                .getBody();

        // The response is stored as the parsed JSON reply.
        stepsCache.set(
                stepArguments.getEventEntity().getId(),
                properties.getTargetObject(),
                response
        );
    }

    @Override
    public StepType getType() {
        return StepType.DEEP_SEEK;
    }

    /**
     * The credential name is read through safeGet against the event's cache rather than taken
     * straight from the properties, and the result is returned as a raw key/value map.
     */
    private Map<String, Object> getCredentialValues(@NonNull final StepArguments<DeepSeekStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        final var credentialName = stepsCache.safeGet(
                stepArguments.getEventEntity().getId(),
                properties.getCredentialName(),
                String.class
        );

        return credentialsManager.getMapCredentials(credentialName)
                .getValues();
    }

    /**
     * Same name resolution as getCredentialValues, but the credential is bound to
     * DeepSeekCredentialValues for the completions call.
     */
    private DeepSeekCredentialValues getCredentials(@NonNull final StepArguments<DeepSeekStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        final var credentialName = stepsCache.safeGet(
                stepArguments.getEventEntity().getId(),
                properties.getCredentialName(),
                String.class
        );

        return credentialsManager.getValues(credentialName, DeepSeekCredentialValues.class);
    }


    @SneakyThrows
    private String createBody(
            @NonNull final StepArguments<DeepSeekStepProperties> stepArguments,
            @NonNull final Map<String, Object> credentialValues
    ) {
        // The engine is resolved once and reused for every message in the list.
        final var scriptEngine = getScriptEngine(stepArguments);
        final var properties = stepArguments.getStep().getProperties();

        final var result = new HashMap<String, Object>();
        result.put("model", properties.getModel());

        // Each message becomes a role/content map in list order. The role is its enum name in
        // lower case, so a constant named USER is sent as "user". Map.of rejects null values, so a
        // script that returns null throws a NullPointerException here.
        final var messages = properties.getMessages().stream()
                .map(m -> Map.of(
                        "role", m.getRole().name().toLowerCase(),
                        "content", executeScript(stepArguments, m.getContent(), credentialValues, scriptEngine)
                ))
                .toList();
        result.put("messages", messages);

        // Each optional sampling parameter is put into the map only when it is set, so unset ones
        // are absent from the JSON instead of appearing as null.
        if (properties.getTemperature() != null) {
            result.put("temperature", properties.getTemperature());
        }
        if (properties.getMaxTokens() != null) {
            result.put("max_tokens", properties.getMaxTokens());
        }
        if (properties.getTopP() != null) {
            result.put("top_p", properties.getTopP());
        }
        if (properties.getFrequencyPenalty() != null) {
            result.put("frequency_penalty", properties.getFrequencyPenalty());
        }
        if (properties.getPresencePenalty() != null) {
            result.put("presence_penalty", properties.getPresencePenalty());
        }

        // Jackson's checked JsonProcessingException passes out unchecked through @SneakyThrows.
        return objectMapper.writeValueAsString(result);
    }

    private ScriptEngine getScriptEngine(@NonNull final StepArguments<DeepSeekStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        // An engine type set on the step overrides the engine type carried by the step arguments.
        final ScriptEngineType usableEngineType = properties.getScriptEngine() == null
                ? stepArguments.getScriptEngine()
                : properties.getScriptEngine();

        return scriptEngineFactory.get(usableEngineType);
    }

    private Object executeScript(
            @NonNull final StepArguments<DeepSeekStepProperties> stepArguments,
            @NonNull final String script,
            @NonNull final Map<String, Object> credentials,
            @NonNull final ScriptEngine scriptEngine
    ) {
        final var variables = new HashMap<String, Object>();
        // The cache is read again for every message.
        final var cacheVariables = stepsCache.get(stepArguments.getEventEntity().getId());
        // The script text is first passed through the variables applier with the cache values and
        // credentials. The same values are also passed to the engine as variables.
        final var preparedScript = scriptVariablesApplier.apply(
                script,
                cacheVariables,
                credentials
        );

        variables.putAll(cacheVariables);
        // Credentials are added after the cache values, so a credential key replaces a cache entry
        // with the same name.
        variables.putAll(credentials);

        final var scriptBody = ScriptBody.builder()
                .resultScript(preparedScript)
                .variables(variables)
                .build();

        return scriptEngine.execute(scriptBody);
    }
}
