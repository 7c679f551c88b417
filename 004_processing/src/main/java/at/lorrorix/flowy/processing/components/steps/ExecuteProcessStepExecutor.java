/*
 * Runs another process as a child of the current event, in one of three modes chosen by the step's
 * action. The input is built first from the step's input map, with string values resolved against
 * the parent's steps cache. INLINE creates the child and runs its steps on the calling thread,
 * then copies its output back at once. SYNC creates a queued child event, puts the parent on hold
 * and polls the child until it ends. ASYNC only creates the child event, and every mode records
 * the new child's id on the step arguments and, when a path is configured, in the parent's cache.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.entities.EventEntity;
import at.lorrorix.flowy.core.enums.EventStatus;
import at.lorrorix.flowy.core.enums.EventType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.steps.ExecuteProcessAction;
import at.lorrorix.flowy.core.exceptions.InterruptProcessException;
import at.lorrorix.flowy.core.models.steps.properties.ExecuteProcessStepProperties;
import at.lorrorix.flowy.processing.components.CacheFilePreparer;
import at.lorrorix.flowy.processing.components.EventInlineCreator;
import at.lorrorix.flowy.processing.components.EventPerformer;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.StepsExecutor;
import at.lorrorix.flowy.processing.exceptions.ChildEventOfParentProcessNotFoundException;
import at.lorrorix.flowy.processing.exceptions.ChildProcessNotFoundException;
import at.lorrorix.flowy.processing.exceptions.ChildProcessTimeoutException;
import at.lorrorix.flowy.processing.exceptions.ChildProcessValidationException;
import at.lorrorix.flowy.processing.exceptions.ProcessDisabledException;
import at.lorrorix.flowy.processing.globalsettings.ProcessingGlobalSettingManager;
import at.lorrorix.flowy.processing.models.StepArguments;
import at.lorrorix.flowy.processing.repositories.EventProcessingRepository;
import at.lorrorix.flowy.processing.services.EventService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public final class ExecuteProcessStepExecutor implements StepExecutor<ExecuteProcessStepProperties> {

    private final StepsCache stepsCache;
    private final EventService eventService;
    private final EventProcessingRepository eventProcessingRepository;
    private final StepsExecutor stepsExecutor;
    private final EventPerformer eventPerformer;
    private final EventInlineCreator eventInlineCreator;
    private final ProcessingGlobalSettingManager globalSettingManager;
    private final CacheFilePreparer cacheFilePreparer;

    public ExecuteProcessStepExecutor(
        final StepsCache stepsCache,
        final EventService eventService,
        final EventProcessingRepository eventProcessingRepository,
        @Lazy final EventPerformer eventPerformer,
        @Lazy final StepsExecutor stepsExecutor,
        final EventInlineCreator eventInlineCreator,
        final ProcessingGlobalSettingManager globalSettingManager,
        final CacheFilePreparer cacheFilePreparer
    ) {
        this.stepsCache = stepsCache;
        this.eventService = eventService;
        this.eventProcessingRepository = eventProcessingRepository;
        this.eventPerformer = eventPerformer;
        this.stepsExecutor = stepsExecutor;
        this.eventInlineCreator = eventInlineCreator;
        this.globalSettingManager = globalSettingManager;
        this.cacheFilePreparer = cacheFilePreparer;
    }

    @Override
    public void execute(final StepArguments<ExecuteProcessStepProperties> stepArguments) {
        final var input = prepareInput(stepArguments);

        // Input is prepared before this switch, so cache lookups happen for every action, ASYNC
        // included; a null action makes the switch throw a NullPointerException before any child
        // is created.
        switch (stepArguments.getStep().getProperties().getAction()) {
            case INLINE -> executeInlineEvent(input, stepArguments);
            case SYNC -> processSyncEvent(input, stepArguments);
            case ASYNC -> processAsyncEvent(input, stepArguments);
        }
    }

    @Override
    public StepType getType() {
        return StepType.EXECUTE_PROCESS;
    }

    private void executeInlineEvent(
        final Map<String, Object> input,
        final StepArguments<ExecuteProcessStepProperties> stepArguments
    ) {
        final var properties = stepArguments.getStep().getProperties();
        log.debug(
            "CREATE CHILD EVENT: parent event [{}], process [{}]",
            stepArguments.getEventEntity().getId(),
            stepArguments.getEventEntity().getProcess().getId()
        );
        // The inline creator gets the parent event id, the parent process id, the child process
        // name and the prepared input; an empty result is reported as the child process not being
        // found.
        final var eventOptional = eventInlineCreator.create(
            stepArguments.getEventEntity().getId(),
            stepArguments.getEventEntity().getProcess().getId(),
            properties.getProcessName(),
            input
        );
        if (eventOptional.isEmpty()) {
            throw new ChildProcessNotFoundException(properties.getProcessName());
        }
        final var eventEntity = eventOptional.get();
        // Input validation runs before any child step, so an invalid child throws with the child's
        // own exception message and never executes.
        if (eventPerformer.hasInputValidationErrors(eventEntity)) {
            log.debug("EVENT [{}] input is invalid", eventEntity.getId());
            throw new ChildProcessValidationException(
                eventEntity.getExceptionMessage()
            );
        }

        // The child is saved in finally so its state after the steps is flushed even when a step
        // throws; that exception still propagates to the parent.
        try {
            stepsExecutor.execute(eventEntity);
        } finally {
            eventProcessingRepository.saveAndFlush(eventEntity);
        }
        // Output is validated only after a normal run, and a validation error aborts the parent
        // step before the child id or any outputs are written.
        if (eventPerformer.hasOutputValidationErrors(eventEntity)) {
            log.debug("EVENT [{}] output is invalid", eventEntity.getId());
            throw new ChildProcessValidationException(
                eventEntity.getExceptionMessage()
            );
        }

        stepArguments.setChildEventId(eventEntity.getId());
        final var childEventIdPath = stepArguments.getStep().getProperties().getChildEventIdPath();
        if (childEventIdPath != null) {
            stepsCache.set(stepArguments.getEventEntity().getId(), childEventIdPath, eventEntity.getId());
        }

        // The inline child's output object is handed over as is, without the cache-file
        // preparation used after a SYNC wait.
        writeOutputResult(stepArguments, properties.getOutput(), eventEntity.getOutput());
    }

    private void processSyncEvent(
        final Map<String, Object> input,
        final StepArguments<ExecuteProcessStepProperties> stepArguments
    ) {
        // The parent is set ON_HOLD and flushed before the child is created, so its stored status
        // shows it waiting while the poll loop runs.
        stepArguments.getEventEntity().setStatus(EventStatus.ON_HOLD);
        eventProcessingRepository.saveAndFlush(stepArguments.getEventEntity());
        log.debug(
            "CREATE CHILD SYNC EVENT: parent event [{}], process [{}]",
            stepArguments.getEventEntity().getId(),
            stepArguments.getEventEntity().getProcess().getId()
        );

        runChildProcess(stepArguments, input);

        // IN_PROGRESS is restored only when runChildProcess returns normally; any exception from
        // the wait skips this line.
        stepArguments.getEventEntity().setStatus(EventStatus.IN_PROGRESS);
        eventProcessingRepository.saveAndFlush(stepArguments.getEventEntity());
    }

    private void processAsyncEvent(
        final Map<String, Object> input,
        final StepArguments<ExecuteProcessStepProperties> stepArguments
    ) {
        log.debug(
            "CREATE CHILD ASYNC EVENT: parent event [{}], process [{}]",
            stepArguments.getEventEntity().getId(),
            stepArguments.getEventEntity().getProcess().getId()
        );

        // ASYNC returns right after creating the child, with the parent's status unchanged and no
        // outputs copied back.
        runChildProcess(stepArguments, input);
    }

    /**
     * Builds the child's input: every "$." is removed from each key, each String value is read
     * from the parent's cache as a path, and other values pass through unchanged. For example
     * {"$.customerId": "$.order.customer", "$.limit": 5} yields {"customerId": value at
     * $.order.customer, "limit": 5}. A null input map yields an empty map.
     */
    private Map<String, Object> prepareInput(final StepArguments<ExecuteProcessStepProperties> stepArguments) {
        final var input = new HashMap<String, Object>();
        if (stepArguments.getStep().getProperties().getInput() != null) {
            stepArguments.getStep().getProperties().getInput().forEach((key, inputVariable) -> {
                final String replacedKey = key.replace("$.", "");
                if (inputVariable instanceof String stringInputVariable) {
                    final var valueFromCache = stepsCache.safeGetWithCacheFiles(
                        stepArguments.getEventEntity().getId(), stringInputVariable, Object.class
                    );
                    input.put(replacedKey, valueFromCache);
                } else {
                    input.put(replacedKey, inputVariable);
                }
            });
        }
        return input;
    }

    private void runChildProcess(
        final StepArguments<ExecuteProcessStepProperties> stepArguments,
        final Map<String, Object> input
    ) {
        final var properties = stepArguments.getStep().getProperties();
        // The event type follows the action: SYNC gives PROCESS_SYNC, and any other action gives
        // PROCESS_ASYNC; the step's priority is passed through.
        final var eventOptional = eventService.createRunProcessEvent(
            stepArguments.getEventEntity().getId(),
            stepArguments.getEventEntity().getProcess().getId(),
            properties.getProcessName(),
            input,
            properties.getPriority(),
            ExecuteProcessAction.SYNC.equals(properties.getAction())
                ? EventType.PROCESS_SYNC
                : EventType.PROCESS_ASYNC
        );
        if (eventOptional.isEmpty()) {
            throw new ChildProcessNotFoundException(properties.getProcessName());
        }
        final long eventId = eventOptional.get().getId();

        // The child id is recorded before any waiting, so it is kept even if the poll loop later
        // throws.
        stepArguments.setChildEventId(eventId);
        final var childEventIdPath = stepArguments.getStep().getProperties().getChildEventIdPath();
        if (childEventIdPath != null) {
            stepsCache.set(stepArguments.getEventEntity().getId(), childEventIdPath, eventId);
        }

        if (ExecuteProcessAction.SYNC.equals(properties.getAction())) {
            startEventListening(eventId, stepArguments);
        }
    }

    /**
     * Polls the child event until it ends, then copies its outputs into the parent's cache. Each
     * round first checks the parent's own timeout, then whether the child's stored status is
     * INTERRUPT_REQUEST, then sleeps the configured delay and reloads the child. SUCCESSFUL,
     * FAILED and TIMEOUT end the loop, PROCESS_INACTIVE throws, and any other status polls again.
     * With a 500 ms delay, a child that finishes after 2 s is seen after about four rounds.
     */
    private void startEventListening(final long eventId, final StepArguments<ExecuteProcessStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();

        // Poll the child event until it reaches a final status
        EventEntity childEventEntity;
        while (true) {
            stepArguments.checkTimeout();

            if (EventStatus.INTERRUPT_REQUEST.equals(eventProcessingRepository.findStatusById(eventId))) {
                throw new InterruptProcessException();
            }

            try {
                Thread.sleep(globalSettingManager.getValues().getProcessExecution().getExecuteProcessStepChildEventDelayInMSec());
            } catch (final InterruptedException ex) {
                // The interrupt flag is restored and the wait ends as an interrupted process,
                // without writing outputs.
                Thread.currentThread().interrupt();
                throw new InterruptProcessException();
            }

            final var childEventOptional = eventProcessingRepository.findById(eventId);
            if (childEventOptional.isEmpty()) {
                throw new ChildEventOfParentProcessNotFoundException(properties.getProcessName());
            }
            childEventEntity = childEventOptional.get();
            // FAILED ends the wait just like SUCCESSFUL, so its output is copied and no exception
            // is raised here for it.
            if (List.of(EventStatus.SUCCESSFUL, EventStatus.FAILED, EventStatus.TIMEOUT).contains(childEventEntity.getStatus())) {
                break;
            }
            if (EventStatus.PROCESS_INACTIVE.equals(childEventEntity.getStatus())) {
                throw new ProcessDisabledException(properties.getProcessName());
            }
        }

        // A null child output leads to null being written at every mapped parent path.
        final Map<String, Object> preparedCache = childEventEntity.getOutput() == null
            ? null
            : cacheFilePreparer.prepareCacheFileMap(childEventEntity.getOutput());
        writeOutputResult(stepArguments, properties.getOutput(), preparedCache);

        // TIMEOUT is thrown only after the outputs are written, so the parent keeps whatever the
        // child produced before timing out.
        if (EventStatus.TIMEOUT.equals(childEventEntity.getStatus())) {
            throw new ChildProcessTimeoutException(properties.getProcessName());
        }
    }

    /**
     * Copies values from a child's data into the parent's cache. Each entry maps a parent path,
     * the key, to a child path, the value read through toString. For example {"$.total": "$.sum"}
     * reads $.sum from the child data and stores it at $.total for the parent event. A null map
     * does nothing.
     */
    private void writeOutputResult(
        final StepArguments<ExecuteProcessStepProperties> stepArguments,
        final Map<String, Object> outputPaths,
        final Object childCache
    ) {
        if (outputPaths != null) {
            outputPaths.forEach((parentPath, childPath) -> {
                final var childCacheVariable = childCache == null
                    ? null
                    : stepsCache.safeGetWithCacheFiles(childPath.toString(), childCache, Object.class);
                stepsCache.set(stepArguments.getEventEntity().getId(), parentPath, childCacheVariable);
            });
        }
    }

}
