/*
 * Carries the context a process step runs with: the event, the step, the script engine and the
 * history process id. It also holds mutable ids and a debug log that are filled in while the step
 * runs. checkTimeout lets the step abort once the event's deadline has passed. setDebugLog keeps a
 * log only when debug logging is enabled for both the process and the step.
 */
package at.lorrorix.flowy.processing.models;

import at.lorrorix.flowy.core.entities.EventEntity;
import at.lorrorix.flowy.core.enums.ScriptEngineType;
import at.lorrorix.flowy.core.exceptions.TimeoutProcessException;
import at.lorrorix.flowy.core.models.steps.Step;
import at.lorrorix.flowy.core.models.steps.StepProperties;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
public final class StepArguments<T extends StepProperties> {

    private final EventEntity eventEntity;

    private final Step<T> step;

    private final ScriptEngineType scriptEngine;

    private final Long historyProcessId;

    @Setter
    private Long childEventId;

    /**
     * This field has no generated setter. It stays null unless setDebugLog is called while both
     * debug flags are on.
     */
    private String debugLog;

    @Setter
    private Long stepLogId;

    private final boolean isProcessDebugLogEnabled;

    /**
     * This constructor sets childEventId. The second constructor leaves it null and takes step and
     * scriptEngine in swapped order.
     */
    public StepArguments(
        final EventEntity eventEntity,
        final ScriptEngineType scriptEngine,
        final Long childEventId,
        final Step<T> step,
        final Long historyProcessId,
        final boolean isProcessDebugLogEnabled) {
        this.eventEntity = eventEntity;
        this.scriptEngine = scriptEngine;
        this.childEventId = childEventId;
        this.step = step;
        this.historyProcessId = historyProcessId;
        this.isProcessDebugLogEnabled = isProcessDebugLogEnabled;
    }

    public StepArguments(
        final EventEntity eventEntity,
        final Step<T> step,
        final ScriptEngineType scriptEngine,
        final Long historyProcessId,
        final boolean isProcessDebugLogEnabled) {
        this.eventEntity = eventEntity;
        this.step = step;
        this.scriptEngine = scriptEngine;
        this.historyProcessId = historyProcessId;
        this.isProcessDebugLogEnabled = isProcessDebugLogEnabled;
    }

    /**
     * Each call compares against the current time. A null shouldFinishBy means the event has no
     * deadline and never times out.
     */
    public void checkTimeout() {
        final OffsetDateTime shouldFinishBy = getEventEntity().getShouldFinishBy();
        if (shouldFinishBy != null && shouldFinishBy.isBefore(OffsetDateTime.now())) {
            throw new TimeoutProcessException();
        }
    }

    public void setDebugLog(final String debugLog) {
        // If either flag is off, the call is ignored and any earlier value is kept.
        if (isProcessDebugLogEnabled && step.isEnableDebugLog()) {
            this.debugLog = debugLog;
        }
    }
}
