/*
 * Runs a JDBC step by resolving the credential name and preparing the query from the event's
 * cached values. It records the prepared query for debugging, executes it through the JDBC
 * wrapper, and stores the result in the steps cache when a target object is set.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.database.JdbcWrapper;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.JdbcStepProperties;
import at.lorrorix.flowy.processing.components.JdbcQueryPreparer;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Slf4j
@Component
@RequiredArgsConstructor
public final class JdbcStepExecutor implements StepExecutor<JdbcStepProperties> {

    private final JdbcWrapper jdbcWrapper;
    private final StepsCache stepsCache;
    private final JdbcQueryPreparer jdbcQueryPreparer;

    @Override
    public void execute(final StepArguments<JdbcStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        // The credential name property is resolved through stepsCache.safeGet for this event and
        // handed to the wrapper, which selects the connection by that name.
        final var credentialName = stepsCache.safeGet(
            stepArguments.getEventEntity().getId(),
            properties.getCredentialName(),
            String.class
        );
        final var query = jdbcQueryPreparer.prepare(
            stepsCache.get(stepArguments.getEventEntity().getId()),
            properties.getQuery()
        );
        // The query is logged only after the cached values are applied, and it is also attached to
        // the step arguments as the step's debug log.
        log.debug("JDBC step query: [{}]", query);
        stepArguments.setDebugLog(query);

        // All five listed actions share one path. The singleResult property is passed to the
        // wrapper unchanged.
        switch (properties.getAction()) {
            case SELECT, INSERT, UPDATE, DELETE, CUSTOM -> {
                final var result = jdbcWrapper.execute(credentialName, query, properties.isSingleResult());
                writeToCache(stepArguments, result);
            }
        }
    }

    @Override
    public StepType getType() {
        return StepType.JDBC;
    }

    /**
     * A null or empty target object skips the cache write, so the query still runs but its result
     * is dropped.
     */
    private void writeToCache(final StepArguments<JdbcStepProperties> stepArguments, final Object value) {
        final var targetObject = stepArguments.getStep().getProperties().getTargetObject();
        if (StringUtils.hasLength(targetObject)) {
            stepsCache.set(stepArguments.getEventEntity().getId(), targetObject, value);
        }
    }
}
