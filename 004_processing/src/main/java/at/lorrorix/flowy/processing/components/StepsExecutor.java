/*
 * Runs all steps of a process for one event. execute seeds a per-event cache from the event input,
 * runs each cached step in list order through executeStep, then sets the event output and final
 * status, and removes the event's cache entry in a finally block. Before each step, executeStep
 * checks that the process still exists, that the timeout has not passed and that no interrupt was
 * requested, then dispatches to an executor picked by step type. A step that throws does not stop
 * the loop: its exception is recorded on the event and returned, and the next step runs.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.cache.models.ProcessCache;
import at.lorrorix.flowy.core.entities.EventEntity;
import at.lorrorix.flowy.core.enums.EventStatus;
import at.lorrorix.flowy.core.enums.EventType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.StepStatus;
import at.lorrorix.flowy.core.exceptions.InterruptProcessException;
import at.lorrorix.flowy.core.exceptions.NotExistProcessException;
import at.lorrorix.flowy.core.exceptions.TimeoutProcessException;
import at.lorrorix.flowy.core.history.repositories.HistoryRepository;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.projections.IdProj;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.processing.cache.services.ProcessCacheService;
import at.lorrorix.flowy.processing.functions.ProcessCatchException;
import at.lorrorix.flowy.processing.models.StepArguments;
import at.lorrorix.flowy.processing.repositories.EventProcessingRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.graalvm.polyglot.PolyglotException;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class StepsExecutor {

    /**
     * Per-event working state, keyed by event id; values are written at paths such as
     * "$.restRequest" or replaced as a whole root.
     */
    private final StepsCache stepsCache;
    private final StepExecutorsFactory stepExecutorsFactory;
    private final ProcessStepLogger processStepLogger;
    private final HistoryRepository historyRepository;
    private final ProcessRepository processRepository;
    private final EventProcessingRepository eventProcessingRepository;
    private final ProcessCacheService processCacheService;
    private final CacheFilePreparer cacheFilePreparer;

    /**
     * The three phases must run in this order, because steps read the cache that
     * beforeStepsExecute seeds. If a check in executeStep throws, the exception leaves this
     * method, so afterStepsExecute and the FINISHED log are skipped, but the finally still clears
     * the cache.
     */
    public void execute(final EventEntity eventEntity) {
        log.info("PROCESS STEPS execution START: event - [{}], process - [{}]", eventEntity.getId(), eventEntity.getProcess().getId());
        try {
            beforeStepsExecute(eventEntity);
            stepsExecute(eventEntity);
            afterStepsExecute(eventEntity);
        } finally {
            stepsCache.remove(eventEntity.getId());
        }
        log.info("PROCESS STEPS execution FINISHED: event - [{}], process - [{}]", eventEntity.getId(), eventEntity.getProcess().getId());
    }

    /**
     * The process, timeout and interrupt checks sit outside the try, so their exceptions reach the
     * caller instead of being returned. A disabled step returns empty without logging. The result
     * holds the exception a step threw, whether it was caught or not, and is empty on success.
     */
    public Optional<Exception> executeStep(final StepArguments<StepProperties> stepArguments, final ProcessCatchException catchException) {
        checkProcess(stepArguments.getEventEntity().getProcess().getId());
        stepArguments.checkTimeout();
        if (EventStatus.INTERRUPT_REQUEST.equals(eventProcessingRepository.findStatusById(stepArguments.getEventEntity().getId()))) {
            throw new InterruptProcessException();
        }
        if (!stepArguments.getStep().isEnabled()) {
            return Optional.empty();
        }
        log.debug("STEP execution START: event - [{}], process - [{}], stepId - [{}], stepName - [{}]",
                stepArguments.getEventEntity().getId(),
                stepArguments.getEventEntity().getProcess().getId(),
                stepArguments.getStep().getId(),
                stepArguments.getStep().getName());
        try {
            processStepLogger.create(stepArguments);
            stepExecute(stepArguments);
            processStepLogger.success(stepArguments);
            log.debug("STEP execution FINISHED: event - [{}], process - [{}], stepId - [{}], stepName - [{}]",
                    stepArguments.getEventEntity().getId(),
                    stepArguments.getEventEntity().getProcess().getId(),
                    stepArguments.getStep().getId(),
                    stepArguments.getStep().getName());
        } catch (Exception exception) {
            // Runs first so the thread's interrupt flag is restored even when the predicate treats
            // the exception as caught.
            setInterrupted(exception);
            final var isCaught = catchException.isCaught(exception);
            // The first terminal status wins: if a step already set TIMEOUT, a later uncaught
            // failure leaves it as TIMEOUT rather than FAILED. A caught exception changes no
            // status.
            if (!isCaught && !EventStatus.FAILED.equals(stepArguments.getEventEntity().getStatus()) && !EventStatus.TIMEOUT.equals(
                    stepArguments.getEventEntity().getStatus())) {
                if (exception instanceof TimeoutProcessException) {
                    stepArguments.getEventEntity().setStatus(EventStatus.TIMEOUT);
                } else {
                    stepArguments.getEventEntity().setStatus(EventStatus.FAILED);
                }
            }
            processStepLogger.error(stepArguments, exception, isCaught);
            final var status = isCaught ? StepStatus.CAUGHT : StepStatus.FAILED;
            log.error("STEP execution [{}]: event - [{}], process - [{}], stepId - [{}], stepName - [{}]", status,
                    stepArguments.getEventEntity().getId(),
                    stepArguments.getEventEntity().getProcess().getId(),
                    stepArguments.getStep().getId(),
                    stepArguments.getStep().getName(),
                    exception);
            return Optional.of(exception);
        }
        return Optional.empty();
    }

    /**
     * The predicate catches nothing, so any exception from the step marks the event FAILED or
     * TIMEOUT.
     */
    public void executeStep(final StepArguments<StepProperties> stepArguments) {
        executeStep(stepArguments, e -> false);
    }

    private void setInterrupted(Exception exception) {
        // Covers a plain InterruptedException and a polyglot script that was stopped by a thread
        // interrupt, detected by its exact message text.
        if (exception instanceof InterruptedException || exception instanceof PolyglotException && "Thread was interrupted.".equals(exception.getMessage())) {
            Thread.currentThread().interrupt();
        }
    }

    private void stepsExecute(final EventEntity eventEntity) {
        // A process missing from the cache throws here, before any step runs.
        final ProcessCache processCache = processCacheService.get(eventEntity.getProcess().getId()).orElseThrow(NotExistProcessException::new);
        // Only when step logs are enabled is the newest history record for this process looked up;
        // otherwise, or when there is none, the id passed to each step is null.
        final Long historyProcessId = processCache.isStepLogsEnabled() ? historyRepository
                .findFirstByResourceTypeAndResourceIdOrderByIdDesc(ResourceType.PROCESS, processCache.getId())
                .map(IdProj::getId)
                .orElse(null) : null;
        // The Optional returned by executeStep is ignored, so caught and uncaught step failures
        // both let the following steps run; every step shares the process's script engine.
        processCache.getSteps()
                .getSteps()
                .forEach(processStep -> executeStep(new StepArguments<>(eventEntity,
                        processStep,
                        processCache.getSteps().getScriptEngine(),
                        historyProcessId,
                        processCache.isDebugLogEnabled())));
    }

    private void beforeStepsExecute(final EventEntity eventEntity) {
        // The root always starts as the default cache, so CRON events and events without input
        // keep only these defaults.
        final Map<String, Object> cache = processStepLogger.prepareDefaultCache(eventEntity);
        stepsCache.setRoot(eventEntity.getId(), cache);
        if (eventEntity.getInput() != null) {
            if (EventType.CRON.equals(eventEntity.getType())) {
                return;
            }
            final Map<String, Object> input = cacheFilePreparer.prepareCacheFileMap(eventEntity.getInput());
            // REST input is nested under "$.restRequest" and the defaults stay at the root; any
            // other type replaces the root with its input.
            if (EventType.REST.equals(eventEntity.getType())) {
                stepsCache.set(eventEntity.getId(), "$.restRequest", input);
            } else {
                stepsCache.setRoot(eventEntity.getId(), input);
                // Both "flowy" maps are merged, and the default cache's entries override the
                // input's: input flowy {a:1, b:2} with default flowy {b:3} gives {a:1, b:3}.
                if (eventEntity.getInput().containsKey("flowy") && eventEntity.getInput().get("flowy") instanceof final Map baseInputMap) {
                    final HashMap<String, Object> mergedBaseCache = new HashMap<>(baseInputMap);
                    mergedBaseCache.putAll((Map<? extends String, ?>) cache.get("flowy"));
                    stepsCache.set(eventEntity.getId(), "$.flowy", mergedBaseCache);
                }
            }
        }
    }

    private void afterStepsExecute(final EventEntity eventEntity) {
        // Process events output the whole cache state, REST and MCP events only their response
        // path; any other type keeps its current output.
        if (Set.of(EventType.PROCESS_SYNC, EventType.PROCESS_ASYNC, EventType.PROCESS_INLINE).contains(eventEntity.getType())) {
            eventEntity.setOutput(processStepLogger.prepareCacheStateToLog(eventEntity.getId()));
        } else if (EventType.REST.equals(eventEntity.getType())) {
            eventEntity.setOutput(processStepLogger.prepareCacheStateToLog(eventEntity.getId(), "$.restResponse"));
        } else if (EventType.MCP.equals(eventEntity.getType())) {
            eventEntity.setOutput(processStepLogger.prepareCacheStateToLog(eventEntity.getId(), "$.mcpResponse"));
        }
        // An event whose step failures were all caught still ends as SUCCESSFUL.
        if (!EventStatus.FAILED.equals(eventEntity.getStatus()) && !EventStatus.TIMEOUT.equals(eventEntity.getStatus())) {
            eventEntity.setStatus(EventStatus.SUCCESSFUL);
        }
    }

    private void stepExecute(final StepArguments<StepProperties> stepArguments) {
        stepExecutorsFactory.get(stepArguments.getStep().getType()).execute(stepArguments);
    }

    private void checkProcess(final long processId) {
        // The repository is queried for every step, so a process deleted during a run stops the
        // event before its next step.
        if (!processRepository.existsById(processId)) {
            throw new NotExistProcessException();
        }
    }
}
