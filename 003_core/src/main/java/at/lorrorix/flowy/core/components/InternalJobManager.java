/*
 * Keeps the database record of internal jobs and dispatches each job type to its InternalJob bean.
 * A run is claimed either once across all instances through startWithLocking, or per instance
 * through startPerInstance. Both paths mark the record IN_PROGRESS with this instance's id and
 * return its id, which updateHeartbeat and finish then use.
 */
package at.lorrorix.flowy.core.components;

import at.lorrorix.flowy.core.entities.InternalJobEntity;
import at.lorrorix.flowy.core.enums.InternalJobStatus;
import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.globalsettings.InstanceGlobalSettingAccessor;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.jobs.InternalJob;
import at.lorrorix.flowy.core.repositories.InternalJobRepository;

import jakarta.annotation.PostConstruct;

import java.net.SocketException;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@RequiredArgsConstructor
@Component
public class InternalJobManager {

    private final InstanceIdManager instanceIdManager;
    private final InstanceGlobalSettingAccessor settingAccessor;
    private final InternalJobRepository internalJobRepository;
    private final List<InternalJob> internalJobs;
    /**
     * Filled once in init from the injected beans; if two beans share a type, the later one in
     * list order is kept.
     */
    private final Map<InternalJobType, InternalJob> internalJobsCache = new EnumMap<>(InternalJobType.class);

    @PostConstruct
    public void init() {
        internalJobs.forEach(internalJob -> internalJobsCache.put(internalJob.getType(), internalJob));
    }

    public void execute(final InternalJobType type) throws SocketException {
        // A type with no registered bean makes get return null, and this call then throws a
        // NullPointerException.
        internalJobsCache.get(type).execute();
    }

    @Transactional
    public Optional<Long> startWithLocking(final InternalJobType type) {
        final var internalJobOptional = internalJobRepository.findWithLockByType(type);
        if (internalJobOptional.isPresent()) {
            final var internalJobEntity = internalJobOptional.get();
            final var timeout = OffsetDateTime.now().minus(settingAccessor.getCommonValues().getInternalJob().getTimeoutInMSec(), ChronoUnit.MILLIS);
            // A job can be claimed when it isn't IN_PROGRESS or when its heartbeat is older than
            // the timeout. For example, with a 60000 ms timeout a heartbeat 90 s old counts as
            // stale, and the run is taken over.
            if (!InternalJobStatus.IN_PROGRESS.equals(internalJobEntity.getStatus()) || internalJobEntity.getHeartbeat().isBefore(timeout)) {
                return Optional.of(setStatusToInProgress(internalJobEntity));
            }
        } else {
            // A type with no record never runs through this path; no record is created here.
            log.warn("Internal job [{}] was not found.", type);
        }

        return Optional.empty();
    }

    @Transactional
    public Optional<Long> startPerInstance(final InternalJobType type) {
        final var internalJobOptional = internalJobRepository.findByTypeAndInstanceId(type, instanceIdManager.getInstanceId());
        // Unlike the locked path, there is no status check. A new record is created when this
        // instance has none, and an existing one is reclaimed even if it is still IN_PROGRESS.
        final var internalJobEntity = internalJobOptional.orElseGet(InternalJobEntity::new);
        internalJobEntity.setType(type);

        final var internalJobId = setStatusToInProgress(internalJobEntity);

        return Optional.of(internalJobId);
    }

    @Transactional
    public void updateHeartbeat(final long id) {
        internalJobRepository.updateHeartbeat(id);
    }

    @Transactional
    public void finish(final long id, final InternalJobStatus status) {
        final var internalJobOptional = internalJobRepository.findById(id);

        // An unknown id is ignored. No save follows, so the new status and finish time depend on
        // the loaded entity being written when the transaction ends.
        if (internalJobOptional.isPresent()) {
            final var internalJobEntity = internalJobOptional.get();
            internalJobEntity.setStatus(status);
            internalJobEntity.setFinished(OffsetDateTime.now());
            if (internalJobEntity.getType().isWithLogs()) {
                log.debug("INTERNAL JOB [{}] finished", internalJobEntity.getType());
            }
        }
    }

    private long setStatusToInProgress(final InternalJobEntity internalJobEntity) {
        internalJobEntity.setStatus(InternalJobStatus.IN_PROGRESS);
        internalJobEntity.setInstanceId(instanceIdManager.getInstanceId());
        final var date = OffsetDateTime.now();
        internalJobEntity.setHeartbeat(date);
        internalJobEntity.setStarted(date);
        // Clearing the finish time marks a restarted record as running again.
        internalJobEntity.setFinished(null);

        internalJobRepository.save(internalJobEntity);

        return internalJobEntity.getId();
    }
}
