/*
 * Creates and immediately saves a child event of type PROCESS_INLINE that runs a named process on
 * behalf of a parent event. The process is looked up in the process cache by name, and a cache
 * miss returns an empty result without writing anything. Otherwise the event is bound to this
 * thread and this instance, given a status from the cached process status, and given a start time
 * and deadline. It is then flushed so the caller gets back a persisted entity.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.entities.EventEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.EventStatus;
import at.lorrorix.flowy.core.enums.EventType;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.repositories.EventRepository;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.processing.cache.services.ProcessCacheService;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class EventInlineCreator {

    private final InstanceIdManager instanceIdManager;
    private final EventRepository eventRepository;
    private final ProcessRepository processRepository;
    private final EventHelper eventHelper;
    private final ProcessCacheService processCacheService;

    @Transactional
    public Optional<EventEntity> create(
        final long parentEventId,
        final long parentProcessId,
        final String processName,
        final Map<String, Object> input
    ) {
        var processCache = processCacheService.get(processName);
        if (processCache.isEmpty()) {
            return Optional.empty();
        }

        final var eventEntity = new EventEntity();
        // getReferenceById uses the id taken from the cache and sets the relation without loading
        // the process row.
        eventEntity.setProcess(processRepository.getReferenceById(processCache.get().getId()));
        eventEntity.setType(EventType.PROCESS_INLINE);
        eventEntity.setThreadId(Thread.currentThread().getId());
        eventEntity.setInstanceId(instanceIdManager.getInstanceId());
        // Creating and receiving instance are both this instance, because the inline event is
        // handled where it is created.
        eventEntity.setReceivingInstanceId(instanceIdManager.getInstanceId());
        eventEntity.setParentEventId(parentEventId);
        eventEntity.setParentProcessId(parentProcessId);
        // Only ACTIVE gives IN_PROGRESS; every other cached status, null included, gives
        // PROCESS_INACTIVE, since ACTIVE.equals(null) is false.
        eventEntity.setStatus(ActiveStatus.ACTIVE.equals(processCache.get().getStatus()) ? EventStatus.IN_PROGRESS : EventStatus.PROCESS_INACTIVE);
        eventEntity.setInput(input);

        var startedOn = OffsetDateTime.now();
        // The deadline is derived by EventHelper from the process's maximum processing duration in
        // milliseconds.
        var shouldFinishBy = eventHelper.getShouldFinishBy(processCache.get().getMaxProcessingDurationInMSec());

        eventEntity.setProcessingStartOn(startedOn);
        eventEntity.setShouldFinishBy(shouldFinishBy);

        // saveAndFlush writes the row inside the transaction, so the generated id is available to
        // the caller and database errors surface here rather than at commit.
        return Optional.of(eventRepository.saveAndFlush(eventEntity));
    }
}
