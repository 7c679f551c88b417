/*
 * Runs a step's script with the variables cached for an event and, for message steps, turns the
 * script result into a JSON string. executeScript substitutes the cached variables into the script
 * text and also passes them to the engine alongside it; prepareMessage builds on executeScript.
 */
package at.lorrorix.flowy.processing.components.messaging;

import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class MessagingStepHelper {

    private final StepsCache stepsCache;
    private final ScriptVariablesApplier scriptVariablesApplier;
    private final ObjectMapper objectMapper;

    public Object executeScript(final long eventId, final String script, final ScriptEngine scriptEngine) {
        final var cacheVariables = stepsCache.get(eventId);
        final var preparedScript = scriptVariablesApplier.applyVariables(script, cacheVariables);

        final var scriptBody = ScriptBody.builder()
                .resultScript(preparedScript)
                .variables(cacheVariables)
                .build();

        return scriptEngine.execute(scriptBody);
    }

    @SneakyThrows
    public String prepareMessage(final long eventId, final String messageScript, final ScriptEngine scriptEngine) {
        final var messageObject = executeScript(eventId, messageScript, scriptEngine);
        // Serializes whatever object the script returns; a null result becomes the JSON text null,
        // and a serialization failure escapes unchecked through SneakyThrows.
        return objectMapper.writeValueAsString(messageObject);
    }
}
