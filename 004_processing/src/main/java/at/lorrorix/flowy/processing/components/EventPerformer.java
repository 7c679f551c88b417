/*
 * Takes an event from being claimed by this instance, through checks, to execution and recording.
 * fetchEventsAndLock claims a batch for this instance. prepare then re-reads one event in its own
 * transaction and either rejects it or marks it IN_PROGRESS: it may be missing or unlocked, in the
 * wrong status, owned elsewhere, or its process may be inactive, at its concurrency limit or given
 * invalid input. execute runs the steps and checks output, maps exceptions to statuses, and in a
 * finally block stamps times, version and daily counters. Process configuration always comes from
 * ProcessCacheService by process id, and validation failures are written to the event before a
 * boolean is returned.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.cache.models.ProcessCache;
import at.lorrorix.flowy.core.cache.models.ValidationRuleCache;
import at.lorrorix.flowy.core.cache.services.ValidationRuleCacheCoreService;
import at.lorrorix.flowy.core.entities.EventEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.EventStatus;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.InterruptProcessException;
import at.lorrorix.flowy.core.exceptions.NotExistProcessException;
import at.lorrorix.flowy.core.exceptions.TimeoutProcessException;
import at.lorrorix.flowy.core.history.repositories.HistoryRepository;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.process_lock.ProcessLockRepository;
import at.lorrorix.flowy.core.projections.EventIdProcessIdProj;
import at.lorrorix.flowy.core.projections.IdProj;
import at.lorrorix.flowy.core.repositories.ProcessDailyExecutionRepository;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.core.repositories.TriggerDailyExecutionRepository;
import at.lorrorix.flowy.processing.cache.services.ProcessCacheService;
import at.lorrorix.flowy.processing.enums.ProcessValidationType;
import at.lorrorix.flowy.processing.exceptions.ValidationException;
import at.lorrorix.flowy.processing.exceptions.ValidationRuleNotExistException;
import at.lorrorix.flowy.processing.models.CurrentProcessExecutions;
import at.lorrorix.flowy.processing.repositories.EventProcessingRepository;
import at.lorrorix.flowy.processing.services.ValidationRuleService;
import at.lorrorix.flowy.processing.validations.validators.ObjectValidator;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
@RequiredArgsConstructor
public class EventPerformer {

    /**
     * Exception name stored when an event fails its concurrency configuration or a configured
     * validation rule; a missing rule uses its own name instead.
     */
    private static final String VALIDATION_EXCEPTION_NAME = "ValidationException";

    private final InstanceIdManager instanceIdManager;
    private final ProcessRepository processRepository;
    private final ProcessLockRepository processLockRepository;
    private final EventProcessingRepository eventProcessingRepository;
    private final ValidationRuleCacheCoreService validationRuleCacheCoreService;
    private final HistoryRepository historyRepository;
    private final ProcessDailyExecutionRepository processDailyExecutionRepository;
    private final TriggerDailyExecutionRepository triggerDailyExecutionRepository;
    private final ValidationRuleService validationRuleService;
    private final ProcessCacheService processCacheService;
    private final StepsExecutor stepsExecutor;
    private final StackTraceWriter stackTraceWriter;
    private final ObjectValidator objectValidator;
    private final EventHelper eventHelper;

    @Transactional
    public List<EventIdProcessIdProj> fetchEventsAndLock(final int count) {
        var events = eventProcessingRepository.findNewEvents(count, instanceIdManager.getInstanceId());

        // mark events as fetched by this instance
        events.forEach(ep -> eventProcessingRepository.setFetched(ep.getEventId(), instanceIdManager.getInstanceId()));

        return events;
    }

    @Transactional(timeout = 180)
    public Optional<EventEntity> prepare(final long eventId, final long processId) {
        log.debug("CHECK EVENT start: event [{}]", eventId);
        var processLockOptional = processLockRepository.findByProcessId(processId);
        var eventOptional = eventProcessingRepository.findById(eventId);
        if (eventOptional.isEmpty()) {
            log.info("EVENT [{}] was not found. Skipped", eventId);
            return Optional.empty();
        }

        var eventEntity = eventOptional.get();
        // A missing process lock row is treated as a failure of the event rather than a skip, so
        // it is saved as FAILED.
        if (processLockOptional.isEmpty()) {
            log.info("PROCESS LOCK NOT FOUND: event [{}], process [{}]", eventId, processId);
            eventEntity.setStatus(EventStatus.FAILED);
            eventEntity.setExceptionName("NotFoundException");
            eventEntity.setExceptionMessage("Process lock not found");
            eventProcessingRepository.save(eventEntity);

            return Optional.empty();
        }

        // Status is checked before ownership; both skips leave the row untouched, so an event
        // claimed by another instance is not disturbed.
        if (!EventStatus.FETCHED.equals(eventEntity.getStatus())) {
            log.info("EVENT [{}] has [{}] status. Skipped", eventId, eventEntity.getStatus());
            return Optional.empty();
        }
        if (!instanceIdManager.getInstanceId().equals(eventEntity.getInstanceId())) {
            log.info("EVENT [{}] was started by another instance. Skipped", eventId);
            return Optional.empty();
        }

        // A cache miss skips without writing, so the event keeps status FETCHED for this instance.
        var processCache = processCacheService.get(processId);
        if (processCache.isEmpty()) {
            log.info("PROCESS CACHE NOT FOUND: event [{}], process [{}]", eventId, processId);
            return Optional.empty();
        }

        if (ActiveStatus.INACTIVE.equals(processCache.get().getStatus())) {
            log.warn("PROCESS is disabled: event [{}], process [{}]", eventId, processCache.get().getId());
            eventEntity.setStatus(EventStatus.PROCESS_INACTIVE);
            eventProcessingRepository.save(eventEntity);

            return Optional.empty();
        }
        // At the limit with both limits at least 1, the event goes back to NEW with no instance so
        // a later fetch can claim it again. A limit below 1 can never allow a run, so the event
        // fails instead; for example an overall limit of 0 gives FAILED rather than an endless
        // NEW/FETCHED cycle.
        if (isSimultaneousExecutionsExceeded(eventEntity)) {
            if (processCache.get().getOverallSimultaneousExecutions() >= 1 && processCache.get().getSimultaneousExecutionsPerInstance() >= 1) {
                eventEntity.setStatus(EventStatus.NEW);
                eventEntity.setInstanceId(null);
            } else {
                eventEntity.setStatus(EventStatus.FAILED);
                eventEntity.setExceptionName(VALIDATION_EXCEPTION_NAME);
                eventEntity.setExceptionMessage("Configuration for simultaneous executions of the process is invalid.");
            }
            eventProcessingRepository.save(eventEntity);
            return Optional.empty();
        }
        // On invalid input the validation method has already saved the event as FAILED, so here it
        // is only skipped.
        if (hasInputValidationErrors(eventEntity)) {
            log.info("EVENT [{}] input is invalid", eventId);
            return Optional.empty();
        }

        // Marking IN_PROGRESS is the last step, so a rejected event never gets a start time or
        // deadline from prepare.
        updateExecutionState(eventEntity, processCache.get().getMaxProcessingDurationInMSec());

        return eventOptional;
    }

    /**
     * Runs outside any transaction of its own, and every Throwable from the steps is caught, so
     * the caller only sees exceptions raised by the finally block. The process is looked up again
     * because it may have gone from the cache since prepare. An output validation failure marks
     * and saves the event as FAILED inside validate, and the finally block then saves it again
     * with the finish data.
     */
    public void execute(final EventEntity eventEntity) {
        log.debug("PROCESS execution STARTED: event [{}], process [{}], thread [{}]", eventEntity.getId(), eventEntity.getProcess().getId(), Thread.currentThread().getId());
        try {
            var processCache = processCacheService.get(eventEntity.getProcess().getId().longValue());
            if (processCache.isEmpty()) {
                throw new NotExistProcessException();
            }

            // Timeout and interrupt exceptions thrown while running the steps are turned into
            // TIMEOUT and INTERRUPT_ACKNOWLEDGED below; anything else becomes FAILED.
            stepsExecutor.execute(eventEntity);

            if (hasOutputValidationErrors(eventEntity)) {
                log.debug("EVENT [{}] output is invalid", eventEntity.getId());
            }
        } catch (NotExistProcessException e) {
            catchNotExistProcess(eventEntity.getId(), eventEntity.getProcess().getId());
        } catch (TimeoutProcessException exception) {
            catchTimeout(eventEntity, exception);
        } catch (InterruptProcessException exception) {
            catchInterrupt(eventEntity, exception);
        } catch (Throwable exception) {
            // Catching Throwable also records Errors, stored under the simple class name of what
            // was thrown.
            catchException(eventEntity, exception);
        } finally {
            // do not update the event or increase counters when the process was deleted
            if (processRepository.existsById(eventEntity.getProcess().getId())) {
                // Finish time and last heartbeat get the same instant.
                var now = OffsetDateTime.now();
                eventEntity.setFinishedOn(now);
                eventEntity.setHeartbeat(now);
                // The version is the id of the newest history entry for this process, or null when
                // it has none.
                eventEntity.setVersion(historyRepository.findFirstByResourceTypeAndResourceIdOrderByIdDesc(
                    ResourceType.PROCESS,
                    eventEntity.getProcess().getId()
                ).map(IdProj::getId).orElse(null));
                eventProcessingRepository.save(eventEntity);

                // Counters rise once per execution that reaches this point, including failed,
                // timed-out and interrupted ones.
                processDailyExecutionRepository.increaseCount(eventEntity.getProcess().getId());
                triggerDailyExecutionRepository.increaseCount(eventEntity.getTriggerId());
            }
        }

        log.debug("PROCESS execution FINISHED: event [{}], process [{}], thread [{}]", eventEntity.getId(), eventEntity.getProcess().getId(), Thread.currentThread().getId());
    }

    /**
     * Sums the per-instance counts of running events into an overall count and compares it with
     * the overall limit, then this instance's count with the per-instance limit. Example: overall
     * limit 5, per-instance limit 2, running A:1 and B:3 gives 4 < 5; for instance A, 1 < 2 gives
     * false, but A:2 would give true. A cache miss throws NotExistProcessException out to the
     * caller of prepare.
     */
    private boolean isSimultaneousExecutionsExceeded(final EventEntity eventEntity) {
        var runningEvents = eventProcessingRepository.findRunningEvents(eventEntity.getProcess().getId());

        var overallExecutions = runningEvents.isEmpty() ? 0L : runningEvents.stream().mapToLong(CurrentProcessExecutions::count).sum();

        var processCache = processCacheService.get(eventEntity.getProcess().getId().longValue()).orElseThrow(NotExistProcessException::new);

        if (processCache.getOverallSimultaneousExecutions() <= overallExecutions) {
            log.info("Overall simultaneous executions was exceeded: event [{}], process [{}]", eventEntity.getId(), eventEntity.getProcess().getId());

            return true;
        }
        // When both limits are equal the per-instance check cannot fail: this instance's count is
        // at most the overall sum, which has just been shown to be below the overall limit.
        if (processCache.getOverallSimultaneousExecutions() == processCache.getSimultaneousExecutionsPerInstance()) {
            return false;
        }

        // Only the first entry for this instance is used; with no entry this instance runs none,
        // so the limit is not reached.
        var currentExecutionsOptional = runningEvents.stream()
                .filter(cpe -> instanceIdManager.getInstanceId().equals(cpe.instanceId()))
                .findFirst();
        if (currentExecutionsOptional.isPresent() &&
                processCache.getSimultaneousExecutionsPerInstance() <= currentExecutionsOptional.get().count()) {
            log.info("Simultaneous executions per instance was exceeded: event [{}], process [{}]", eventEntity.getId(), eventEntity.getProcess().getId());

            return true;
        }

        return false;
    }

    /**
     * The thread id saved is the one running prepare; EventScheduler calls execute on that same
     * thread right after.
     */
    private void updateExecutionState(final EventEntity eventEntity, final int maxProcessingDurationInMSec) {
        var startedOn = OffsetDateTime.now();
        var shouldFinishBy = eventHelper.getShouldFinishBy(maxProcessingDurationInMSec);


        eventEntity.setStatus(EventStatus.IN_PROGRESS);
        eventEntity.setProcessingStartOn(startedOn);
        eventEntity.setShouldFinishBy(shouldFinishBy);
        eventEntity.setThreadId(Thread.currentThread().getId());
        eventProcessingRepository.save(eventEntity);

        log.debug("PROCESS execution IN PROGRESS: event [{}], process [{}]", eventEntity.getId(), eventEntity.getProcess().getId());
    }

    /**
     * Writes nothing; execute's finally block also skips the save when the process row no longer
     * exists.
     */
    private void catchNotExistProcess(final long eventId, final long processId) {
        // process does not exist - nothing to do
        log.warn("PROCESS was deleted: event [{}], process [{}], thread [{}]", eventId, processId, Thread.currentThread().getId());
    }

    /**
     * Only changes the entity in memory; execute's finally block saves it.
     */
    private void catchTimeout(final EventEntity eventEntity, final TimeoutProcessException exception) {
        log.error("PROCESS execution TIMEOUT: event [{}], process [{}], thread [{}]", eventEntity.getId(), eventEntity.getProcess().getId(), Thread.currentThread().getId());

        eventEntity.setStatus(EventStatus.TIMEOUT);
        eventEntity.setExceptionName("TimeoutProcessException");
        eventEntity.setExceptionMessage(exception.getMessage());
        eventEntity.setExceptionStackTrace(stackTraceWriter.getStackTrace(exception));
    }

    /**
     * Like a timeout, only in memory; the acknowledged interrupt status is saved by execute's
     * finally block.
     */
    private void catchInterrupt(final EventEntity eventEntity, final InterruptProcessException exception) {
        log.error("PROCESS execution INTERRUPTED: event [{}], process [{}], thread [{}]", eventEntity.getId(), eventEntity.getProcess().getId(), Thread.currentThread().getId());

        eventEntity.setStatus(EventStatus.INTERRUPT_ACKNOWLEDGED);
        eventEntity.setExceptionName("InterruptProcessException");
        eventEntity.setExceptionMessage(exception.getMessage());
        eventEntity.setExceptionStackTrace(stackTraceWriter.getStackTrace(exception));
    }

    private void catchException(final EventEntity eventEntity, final Throwable exception) {
        log.error("PROCESS execution FAILED: event [{}], process [{}], thread [{}]", eventEntity.getId(), eventEntity.getProcess().getId(), Thread.currentThread().getId());
        log.error("PROCESS execution FAILED", exception);

        eventEntity.setStatus(EventStatus.FAILED);
        eventEntity.setExceptionName(exception.getClass().getSimpleName());
        eventEntity.setExceptionMessage(exception.getMessage());
        eventEntity.setExceptionStackTrace(stackTraceWriter.getStackTrace(exception));
    }

    /**
     * True means the event has already been marked FAILED and saved; false means it passed or no
     * input rule is configured.
     */
    public boolean hasInputValidationErrors(final EventEntity eventEntity) {
        return validate(eventEntity, ProcessValidationType.INPUT);
    }

    public boolean hasOutputValidationErrors(final EventEntity eventEntity) {
        return validate(eventEntity, ProcessValidationType.OUTPUT);
    }

    /**
     * The result is true only after the event has been marked FAILED and saved. This happens when
     * a configured rule cannot be loaded, when a rule exists but the values are null, or when
     * ObjectValidator throws ValidationException. With no rule configured it returns false, even
     * for null values. Rules are built from the cached rule's fields and includes.
     */
    private boolean validate(
        final EventEntity eventEntity,
        @NonNull final ProcessValidationType validationType
    ) {
        var processCache = processCacheService.get(eventEntity.getProcess().getId().longValue()).orElseThrow(NotExistProcessException::new);
        var values = ProcessValidationType.INPUT.equals(validationType) ? eventEntity.getInput() : eventEntity.getOutput();

        Optional<ValidationRuleCache> validationRule;
        try {
            validationRule = getValidationRuleEntity(processCache, validationType);
        } catch (ValidationRuleNotExistException exception) {
            eventEntity.setStatus(EventStatus.FAILED);
            eventEntity.setExceptionName("ValidationRuleNotExistException");
            eventEntity.setExceptionMessage(exception.getMessage());
            eventProcessingRepository.save(eventEntity);

            return true;
        }

        if (validationRule.isEmpty()) {
            return false;
        }

        if (values == null) {
            eventEntity.setStatus(EventStatus.FAILED);
            eventEntity.setExceptionName(VALIDATION_EXCEPTION_NAME);
            // The format string uses the same argument twice, so the validation type appears in
            // both places of the message.
            eventEntity.setExceptionMessage("%1$s validation failed. Please ensure that event %1$s is non-null.".formatted(validationType));
            eventProcessingRepository.save(eventEntity);

            return true;
        }

        var rules = validationRuleService.getRules(validationRule.get().getFields(), validationRule.get().getIncludes());
        try {
            objectValidator.validate(values, rules, null, null);
        } catch (ValidationException exception) {
            eventEntity.setStatus(EventStatus.FAILED);
            // The message joins the validation type, the rule name and the validator's own
            // message, so the saved text names the rule that failed.
            var message = String.format("%s validation rule '%s' failed. %s", validationType, validationRule.get().getName(), exception.getMessage());
            eventEntity.setExceptionName(VALIDATION_EXCEPTION_NAME);
            eventEntity.setExceptionMessage(message);
            eventProcessingRepository.save(eventEntity);

            return true;
        }

        return false;
    }

    /**
     * Empty when no rule name is set for the requested type. A name that getOrLoad cannot resolve
     * throws ValidationRuleNotExistException carrying that name, which validate turns into a
     * FAILED event.
     */
    @NonNull
    private Optional<ValidationRuleCache> getValidationRuleEntity(
        @NonNull final ProcessCache processCache,
        @NonNull final ProcessValidationType validationType
    ) {
        if (ProcessValidationType.INPUT.equals(validationType) && processCache.getInputValidationRuleName() != null) {
            Optional<ValidationRuleCache> validationRule;
            validationRule = validationRuleCacheCoreService.getOrLoad(processCache.getInputValidationRuleName());
            if (validationRule.isEmpty()) {
                throw new ValidationRuleNotExistException(processCache.getInputValidationRuleName());
            }

            return validationRule;
        } else if (ProcessValidationType.OUTPUT.equals(validationType) && processCache.getOutputValidationRuleName() != null) {
            Optional<ValidationRuleCache> validationRule;
            validationRule = validationRuleCacheCoreService.getOrLoad(processCache.getOutputValidationRuleName());
            if (validationRule.isEmpty()) {
                throw new ValidationRuleNotExistException(processCache.getOutputValidationRuleName());
            }
            return validationRule;
        }

        return Optional.empty();
    }


}
