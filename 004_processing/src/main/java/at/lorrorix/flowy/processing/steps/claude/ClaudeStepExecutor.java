/*
 * Runs a workflow step that sends a message request to the Anthropic API and stores the returned
 * Message for later steps. getParameters picks a script engine, loads the credential values as a
 * map, and renders the optional system prompt and every configured message through that engine
 * with the event's cached variables and credential values, then builds MessageCreateParams with
 * model, max tokens and temperature. execute sends these with typed Anthropic credentials and
 * caches the whole response object for the event under the step's target object key. As in the
 * other executors, a step-level script engine overrides the default from the step arguments, and
 * credential values override same-named cache variables.
 */
package at.lorrorix.flowy.processing.steps.claude;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.credentials.values.AnthropicCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.claude.ClaudeStepProperties;
import at.lorrorix.flowy.core.steps.claude.Claude;
import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.components.steps.StepExecutor;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.anthropic.errors.AnthropicException;
import com.anthropic.models.messages.Message;
import com.anthropic.models.messages.MessageCreateParams;
import com.anthropic.models.messages.MessageParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.experimental.FieldDefaults;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

import static lombok.AccessLevel.PRIVATE;

@Component
@SuppressWarnings("DuplicatedCode")
@RequiredArgsConstructor
@FieldDefaults(makeFinal = true, level = PRIVATE)
public final class ClaudeStepExecutor implements StepExecutor<ClaudeStepProperties> {

    StepsCache stepsCache;
    Claude claude;
    CredentialsManager credentialsManager;
    ScriptEngineFactory scriptEngineFactory;
    ScriptVariablesApplier scriptVariablesApplier;

    @Override
    @SneakyThrows
    public void execute(@NonNull final StepArguments<ClaudeStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();

        // All scripts are rendered before the request, so a rendering error stops the step before
        // any call to the API.
        final MessageCreateParams parameters = getParameters(stepArguments);

        final Message response;
        try {
            // The typed credentials are resolved only here, after parameter building, with a
            // second lookup of the same credential name.
            response = claude.messages(getCredentials(stepArguments), parameters);
        } catch (AnthropicException e) {
            throw new AnthropicException(e.getMessage());
        }

        // The full Message object is cached, not just its text, so later steps address its fields
        // through the target object.
        stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), response);
    }

    @Override
    public StepType getType() {
        return StepType.CLAUDE;
    }

    private MessageCreateParams getParameters(@NonNull final StepArguments<ClaudeStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();

        final var scriptEngine = getScriptEngine(stepArguments);

        final var credentialValues = getCredentialValues(stepArguments);

        // Model, max tokens and temperature are taken from the properties unchanged; the SDK
        // builder applies its own validation when build is called.
        MessageCreateParams.Builder paramsBuilder = MessageCreateParams.builder()
                .model(properties.getModel())
                .maxTokens(properties.getMaxTokens())
                .temperature(properties.getTemperature());

        // Without a system text the system field is left unset; when present its script result is
        // turned into a string.
        if (properties.getSystem() != null) {
            final var system = executeScript(stepArguments, properties.getSystem(), credentialValues, scriptEngine);
            paramsBuilder.system(system.toString());
        }

        var messageParams = new ArrayList<MessageParam>();
        // Messages keep their configured order. Roles are lowercased enum names, e.g. ASSISTANT
        // becomes "assistant", and a script returning null makes toString throw
        // NullPointerException.
        properties.getMessages().forEach(message ->
                messageParams.add(MessageParam.builder()
                        .role(MessageParam.Role.of(message.getRole().name().toLowerCase()))
                        .content(executeScript(stepArguments, message.getContent(), credentialValues, scriptEngine).toString())
                        .build()));
        paramsBuilder.messages(messageParams);

        return paramsBuilder.build();
    }

    private Map<String, Object> getCredentialValues(final StepArguments<ClaudeStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        // The configured credential name is resolved through the steps cache for this event before
        // being passed to the credentials manager.
        final var credentialName = stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getCredentialName(), String.class);

        return credentialsManager.getMapCredentials(credentialName).getValues();
    }

    private AnthropicCredentialValues getCredentials(final StepArguments<ClaudeStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        final var credentialName = stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getCredentialName(), String.class);

        // This typed lookup feeds only the client call, while the map form feeds script variables.
        return credentialsManager.getValues(credentialName, AnthropicCredentialValues.class);
    }

    private ScriptEngine getScriptEngine(final StepArguments<ClaudeStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();

        // A null step-level engine falls back to the one carried by the step arguments.
        final var type = properties.getScriptEngine() == null ? stepArguments.getScriptEngine() : properties.getScriptEngine();
        return scriptEngineFactory.get(type);
    }

    private Object executeScript(final StepArguments<ClaudeStepProperties> stepArguments, final String script, final Map<String, Object> credentials, final ScriptEngine scriptEngine) {
        final var variables = new HashMap<String, Object>();
        // Read on each call, so the system prompt and every message each see the cache at that
        // moment.
        final var cacheVariables = stepsCache.get(stepArguments.getEventEntity().getId());
        // Placeholders in the script text are filled from the cache and credentials before the
        // engine runs it.
        final var preparedScript = scriptVariablesApplier.apply(script, cacheVariables, credentials);

        variables.putAll(cacheVariables);
        // Credentials go in after cache variables, so a credential key replaces a cache entry with
        // the same name.
        variables.putAll(credentials);

        final var scriptBody = ScriptBody.builder()
                .resultScript(preparedScript)
                .variables(variables)
                .build();

        return scriptEngine.execute(scriptBody);
    }

}
