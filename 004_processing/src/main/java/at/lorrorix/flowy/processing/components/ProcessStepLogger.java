/*
 * Keeps a per-step log record for event processing. create opens an IN_PROGRESS record when both
 * the process settings and the step allow step logs, and it stores the record's id in the
 * StepArguments. success or error later look that id up and close the record through finishEntity.
 * Every new record starts with a "flowy" cache section, and finishing may add the step's cache.
 * Errors are logged even without an open record. Process settings come from ProcessCacheService,
 * and an unknown process raises NotExistProcessException.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.entities.EventEntity;
import at.lorrorix.flowy.core.entities.ProcessStepLogEntity;
import at.lorrorix.flowy.core.enums.StepStatus;
import at.lorrorix.flowy.core.exceptions.NotExistProcessException;
import at.lorrorix.flowy.core.globalsettings.components.FrontendGlobalSettingManager;
import at.lorrorix.flowy.core.history.repositories.HistoryRepository;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.process_step_log.ProcessStepLogRepository;
import at.lorrorix.flowy.processing.cache.services.ProcessCacheService;
import at.lorrorix.flowy.processing.models.StepArguments;
import at.lorrorix.flowy.processing.repositories.EventProcessingRepository;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import static at.lorrorix.flowy.core.enums.StepStatus.CAUGHT;
import static at.lorrorix.flowy.core.enums.StepStatus.FAILED;
import static at.lorrorix.flowy.core.enums.StepStatus.IN_PROGRESS;
import static at.lorrorix.flowy.core.enums.StepStatus.SUCCESSFUL;

@Component
@RequiredArgsConstructor
@Slf4j
public class ProcessStepLogger {

    private final InstanceIdManager instanceIdManager;
    private final ProcessStepLogRepository processStepLogRepository;
    private final EventProcessingRepository eventProcessingRepository;
    private final HistoryRepository historyRepository;
    private final StepsCache stepsCache;
    private final StackTraceWriter stackTraceWriter;
    private final ProcessCacheService processCacheService;
    private final FrontendGlobalSettingManager frontendGlobalSettingManager;

    /**
     * Logs the failure as not caught (FAILED) first, then flags the event itself as failed in the
     * processing repository.
     */
    @Transactional
    public <T extends StepProperties> void error(final StepArguments<T> stepArguments, final Exception exception) {
        error(stepArguments, exception, false);
        eventProcessingRepository.setFailed(stepArguments.getEventEntity().getId());
    }

    /**
     * A record is opened only when the process-level and step-level flags are both on. Otherwise
     * this call leaves the step log id untouched, so success has nothing to close and error builds
     * its own record.
     */
    @Transactional
    public <T extends StepProperties> void create(final StepArguments<T> stepArguments) {
        var processCache = processCacheService.get(stepArguments.getEventEntity()
                .getProcess()
                .getId())
                .orElseThrow(NotExistProcessException::new);
        if (processCache.isStepLogsEnabled() && stepArguments.getStep().isEnableStepLog()) {
            var processStepLogEntity = createEntity(stepArguments);
            processStepLogRepository.save(processStepLogEntity);
            // Storing the id on the arguments is what ties this record to the later success or
            // error call for the same step.
            stepArguments.setStepLogId(processStepLogEntity.getId());
        }
    }

    /**
     * Closes an open record as SUCCESSFUL. When no id was stored, or the id matches no row,
     * nothing is logged.
     */
    @Transactional
    public <T extends StepProperties> void success(final StepArguments<T> stepArguments) {
        if (stepArguments.getStepLogId() != null) {
            Optional<ProcessStepLogEntity> processStepLogOptional = processStepLogRepository.findById(
                    stepArguments.getStepLogId());
            processStepLogOptional.ifPresent(processStepLogEntity ->
                    finishEntity(processStepLogEntity, SUCCESSFUL, stepArguments)
            );
        }
    }

    /**
     * Returns the event's step cache without underscore-prefixed top-level keys, or null when the
     * lookup yields null.
     */
    public Map<String, Object> prepareCacheStateToLog(final long eventId) {
        return prepareCacheStateToLog(stepsCache.get(eventId));
    }

    public Map<String, Object> prepareCacheStateToLog(final long eventId, final String path) {
        return prepareCacheStateToLog(stepsCache.safeGet(eventId, path, Map.class));
    }

    /**
     * A new IN_PROGRESS record is built when none was opened or the stored id finds no row, so
     * failures are recorded even with step logging off. isCaught picks CAUGHT over FAILED, and the
     * record is saved explicitly here.
     */
    @Transactional
    public <T extends StepProperties> void error(
            final StepArguments<T> stepArguments,
            final Exception exception,
            final boolean isCaught
    ) {
        ProcessStepLogEntity processStepLogEntity;
        if (stepArguments.getStepLogId() == null) {
            processStepLogEntity = createEntity(stepArguments);
        } else {
            processStepLogEntity = processStepLogRepository.findById(stepArguments.getStepLogId())
                    .orElseGet(() -> createEntity(stepArguments));
        }

        var status = isCaught ? CAUGHT : FAILED;
        finishEntity(processStepLogEntity, status, stepArguments);
        processStepLogEntity.setExceptionName(exception.getClass().getSimpleName());
        processStepLogEntity.setExceptionMessage(exception.getMessage());
        processStepLogEntity.setExceptionStackTrace(stackTraceWriter.getStackTrace(exception));
        processStepLogRepository.save(processStepLogEntity);
    }

    /**
     * Map.of returns an immutable map and rejects null values, so all four values must be
     * non-null.
     */
    @NonNull
    public Map<String, Object> prepareDefaultCache(@NonNull final EventEntity eventEntity) {
        var processCache = processCacheService.get(eventEntity.getProcess().getId())
                .orElseThrow(NotExistProcessException::new);
        return Map.of(
                "flowy",
                Map.of(
                        "eventId", eventEntity.getId(),
                        "processName", processCache.getName(),
                        "instanceId", instanceIdManager.getInstanceId(),
                        "environmentName", frontendGlobalSettingManager.getValues().getEnvironmentName()
                )
        );
    }

    /**
     * Copies only top-level entries whose key does not start with "_". For example, {"order": 1,
     * "_tmp": 2} yields {"order": 1}. Nested maps are carried over as they are, without filtering.
     */
    private Map<String, Object> prepareCacheStateToLog(final Map<String, Object> cache) {
        if (cache == null) {
            return null;
        }
        var outputCache = new HashMap<String, Object>();
        cache.forEach((key, value) -> {
            if (!key.startsWith("_")) {
                outputCache.put(key, value);
            }
        });
        return outputCache;
    }

    /**
     * Builds an unsaved IN_PROGRESS record tied to the event, its process, this instance, and the
     * step's id and type; the callers decide whether to save it.
     */
    private <T extends StepProperties> ProcessStepLogEntity createEntity(final StepArguments<T> stepArguments) {
        var processStepLogEntity = new ProcessStepLogEntity();
        processStepLogEntity.setProcess(stepArguments.getEventEntity().getProcess());
        processStepLogEntity.setInstanceId(instanceIdManager.getInstanceId());
        processStepLogEntity.setStepId(stepArguments.getStep().getId());
        processStepLogEntity.setStatus(IN_PROGRESS);
        processStepLogEntity.setEvent(stepArguments.getEventEntity());
        processStepLogEntity.setStepType(stepArguments.getStep().getType());
        if (stepArguments.getHistoryProcessId() != null) {
            processStepLogEntity.setHistory(historyRepository.getReferenceById(stepArguments.getHistoryProcessId()));
        }
        // Copied into a HashMap because Map.of is immutable, while finishEntity later calls putAll
        // on the record's cache.
        processStepLogEntity.setCache(new HashMap<>(prepareDefaultCache(stepArguments.getEventEntity())));
        return processStepLogEntity;
    }

    /**
     * Sets the final status and the finish time, then optionally copies the step cache into the
     * record. Saving is left to the caller, as error does.
     */
    private <T extends StepProperties> void finishEntity(
            final ProcessStepLogEntity processStepLogEntity,
            final StepStatus status,
            final StepArguments<T> stepArguments
    ) {
        processStepLogEntity.setStatus(status);
        processStepLogEntity.setFinishedOn(OffsetDateTime.now());

        var processCache = processCacheService.get(stepArguments.getEventEntity().getProcess().getId())
                .orElseThrow(NotExistProcessException::new);

        if (processCache.isCacheStepLogsEnabled() && stepArguments.getStep().isEnableCacheLog()) {
            Map<String, Object> stepCache = stepsCache.get(stepArguments.getEventEntity().getId());
            if (stepCache != null) {
                // When both maps have a "flowy" section, the two sections are combined: step
                // values go in first, and the record's values overwrite them. For example, step
                // {"eventId": 9, "x": 1} with record {"eventId": 5} gives {"eventId": 5, "x": 1}.
                // Both sections must be Map<String, Object> or the casts fail.
                if (stepCache.containsKey("flowy") && processStepLogEntity.getCache().containsKey("flowy")) {
                    Map<String, Object> mergedMap = new HashMap<>(stepCache);

                    mergedMap.merge("flowy", processStepLogEntity.getCache().get("flowy"), (stepBaseCache, entityBaseCache) -> {
                        var mergedFlowy = new HashMap<>((Map<String, Object>) stepBaseCache);
                        mergedFlowy.putAll((Map<String, Object>) entityBaseCache);
                        return mergedFlowy;
                    });

                    processStepLogEntity.getCache().putAll(mergedMap);
                } else {
                    // Without two "flowy" sections, step cache entries simply overwrite same-named
                    // record entries.
                    processStepLogEntity.getCache().putAll(stepCache);
                }
            }
        }

        // Child event id and debug log are copied on every finish, whatever the cache flags are.
        processStepLogEntity.setChildEventId(stepArguments.getChildEventId());
        processStepLogEntity.setDebugLog(stepArguments.getDebugLog());
    }

}
