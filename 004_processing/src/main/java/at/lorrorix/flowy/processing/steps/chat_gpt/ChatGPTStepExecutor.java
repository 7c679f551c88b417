/*
 * Runs a workflow step that sends a chat completion request built from the step's properties and
 * stores the reply for later steps. execute resolves the credential, renders each configured
 * message through the chosen script engine using the event's cached variables and credential
 * values, serializes model and messages to JSON, records that JSON as the step's debug log, then
 * caches the response body for the event under the step's target object key. The credential name
 * is resolved twice: once as a plain value map for scripts and once as typed OpenAI values for the
 * call itself.
 */
package at.lorrorix.flowy.processing.steps.chat_gpt;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.credentials.values.OpenAICredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.chat_gpt.ChatGPTStepProperties;
import at.lorrorix.flowy.core.steps.chat_gpt.ChatGPT;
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
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Component;

import static lombok.AccessLevel.PRIVATE;

@Component
@SuppressWarnings("DuplicatedCode")
@RequiredArgsConstructor
@FieldDefaults(makeFinal = true, level = PRIVATE)
public final class ChatGPTStepExecutor implements StepExecutor<ChatGPTStepProperties> {

    StepsCache stepsCache;
    ChatGPT chatGPT;
    CredentialsManager credentialsManager;
    ScriptEngineFactory scriptEngineFactory;
    ScriptVariablesApplier scriptVariablesApplier;
    ObjectMapper objectMapper;

    @Override
    @SneakyThrows
    public void execute(final StepArguments<ChatGPTStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();

        final var credentialValues = getCredentialValues(stepArguments);

        // The body is built before the request goes out, so any script failure aborts the step
        // before any call to the completion service.
        final var body = createBody(stepArguments, credentialValues);

        // The logged body holds the rendered message contents, including any text produced from
        // credential values.
        stepArguments.setDebugLog(body);

        // Only the response body is cached, not status or headers, so later steps reading the
        // target object see the raw reply.
        stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), chatGPT.completions(getCredentials(stepArguments), body).getBody());
    }

    @Override
    public StepType getType() {
        return StepType.CHAT_GPT;
    }

    private Map<String, Object> getCredentialValues(final StepArguments<ChatGPTStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        // The configured credential name goes through the steps cache with the event id, so the
        // name used can come from that event's cached variables.
        final var credentialName = stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getCredentialName(), String.class);

        return credentialsManager.getMapCredentials(credentialName).getValues();
    }

    private OpenAICredentialValues getCredentials(final StepArguments<ChatGPTStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        final var credentialName = stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getCredentialName(), String.class);

        return credentialsManager.getValues(credentialName, OpenAICredentialValues.class);
    }

    @SneakyThrows
    private String createBody(final StepArguments<ChatGPTStepProperties> stepArguments, final Map<String, Object> credentialValues) {
        final var scriptEngine = getScriptEngine(stepArguments);

        final var properties = stepArguments.getStep().getProperties();

        // The JSON body carries only model and messages; no other request fields are set.
        HashMap<String, Object> result = new HashMap<>();

        result.put("model", properties.getModel());
        result.put("messages", properties.getMessages().stream().map(m ->
                Map.of("role", m.getRole().name().toLowerCase(),
                        "content", executeScript(stepArguments, m.getContent(), credentialValues, scriptEngine))
        ).toList());

        return objectMapper.writeValueAsString(result);
    }

    private ScriptEngine getScriptEngine(final StepArguments<ChatGPTStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();

        // A script engine set on the step overrides the default passed in with the step arguments.
        final var type = properties.getScriptEngine() == null ? stepArguments.getScriptEngine() : properties.getScriptEngine();
        return scriptEngineFactory.get(type);
    }

    /**
     * Every message re-reads the event's cache, so each sees the cache as it stands at that
     * moment.
     */
    private Object executeScript(final StepArguments<ChatGPTStepProperties> stepArguments, final String script, final Map<String, Object> credentials, final ScriptEngine scriptEngine) {
        final var variables = new HashMap<String, Object>();
        final var cacheVariables = stepsCache.get(stepArguments.getEventEntity().getId());
        // Placeholders in the script text are filled from the cache and credentials before the
        // engine runs it.
        final var preparedScript = scriptVariablesApplier.apply(script, cacheVariables, credentials);

        variables.putAll(cacheVariables);
        // Credentials are added last, so a credential key overwrites a cache variable of the same
        // name.
        variables.putAll(credentials);

        final var scriptBody = ScriptBody.builder()
                .resultScript(preparedScript)
                .variables(variables)
                .build();

        return scriptEngine.execute(scriptBody);
    }

}
