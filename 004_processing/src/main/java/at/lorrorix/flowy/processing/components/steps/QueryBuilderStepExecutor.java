/*
 * Builds a query string from the step's conditional parts and stores it under the target object.
 * Each part's condition is run as a script by the chosen engine with the event's cache as
 * variables; the parts whose condition is true have their cache paths replaced with values and are
 * joined with the delimiter. The result is appended to any string already stored at the target, so
 * several steps can build one query piece by piece.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.consts.Patterns;
import at.lorrorix.flowy.core.enums.ScriptEngineType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.QueryBuilderStepProperties;
import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.enums.CustomFunction;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class QueryBuilderStepExecutor implements StepExecutor<QueryBuilderStepProperties> {

    private final StepsCache stepsCache;
    private final ScriptEngineFactory scriptEngineFactory;
    private final ScriptVariablesApplier scriptVariablesApplier;
    private final ObjectMapper objectMapper;


    @Override
    public void execute(final StepArguments<QueryBuilderStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        // A script engine set on the step overrides the default passed in with the step arguments.
        final ScriptEngineType scriptEngineType = properties.getScriptEngine() == null
                ? stepArguments.getScriptEngine()
                : properties.getScriptEngine();
        final ScriptEngine scriptEngine = scriptEngineFactory.get(scriptEngineType);
        // The cache is read once, so every condition sees the same variables.
        final Map<String, Object> variables = stepsCache.get(stepArguments.getEventEntity().getId());
        final String queryFromCache = stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getTargetObject(), String.class);
        final String preparedQuery = properties.getQueryConditions()
                .stream()
                .filter(c -> {
                    final String preparedScript = scriptVariablesApplier.applyVariables(c.getCondition(), variables);
                    final var scriptBody = ScriptBody.builder()
                            .resultScript(preparedScript)
                            .variables(variables)
                            .build();
                    // The result must be a Boolean: null makes unboxing throw
                    // NullPointerException, and any other type throws ClassCastException.
                    return (boolean) scriptEngine.execute(scriptBody);
                })
                .map(c -> prepare(stepArguments.getEventEntity().getId(), c.getQuery()))
                .collect(Collectors.joining(
                        properties.getDelimiter() == null ? "" : properties.getDelimiter()
                ));

        // The new text is appended to the string already at the target, so "SELECT x WHERE " plus
        // "a=1" gives "SELECT x WHERE a=1".
        stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), queryFromCache == null
                ? preparedQuery
                : queryFromCache + preparedQuery);
    }


    @Override
    public StepType getType() {
        return StepType.QUERY_BUILDER;
    }


    @SneakyThrows
    private String prepare(final long eventId, final String query) {
        final Matcher matcher = Patterns.CACHE_PATH.matcher(query);
        String preparedQuery = query;

        while (matcher.find()) {
            final String path = matcher.group();
            Object value = stepsCache.safeGet(eventId, path, Object.class);

            // A path wrapped in the custom query function is inlined as raw text, with the whole
            // call replaced by the value.
            if (value != null && query.contains(CustomFunction.F_QUERY + "(" + path + ")")) {
                preparedQuery = preparedQuery.replace(CustomFunction.F_QUERY + "(" + path + ")", value.toString());
            } else if (value != null) {
                // String values are quoted, so it's becomes 'it''s'; numbers and other types that
                // are neither strings nor maps are inserted as toString gives them.
                if (value instanceof String) {
                    // escape quotes so the value stays a single string literal
                    value = "'" + value.toString().replace("'", "''") + "'";
                }

                // Maps are written as JSON and are not wrapped in quotes here.
                if (value instanceof Map) {
                    // escape quotes so the JSON cannot end the literal it is placed in
                    value = objectMapper.writeValueAsString(value).replace("'", "''");
                }

                // Every occurrence of the path text in the query is replaced, not only the matched
                // one.
                preparedQuery = preparedQuery.replace(path, value.toString());
            }
        }

        return preparedQuery;
    }
}
