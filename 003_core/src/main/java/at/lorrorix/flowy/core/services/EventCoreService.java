/*
 * Creates CRON events for a trigger. It first gets the trigger from a cluster cache under a
 * per-trigger lock, or from the database with a lock when the cluster has no data member. It then
 * computes the next time from the cron condition and stores a new event unless one already exists
 * for that trigger, condition and time. The event's status follows the linked process: NEW when
 * the process is active and PROCESS_INACTIVE otherwise.
 */
package at.lorrorix.flowy.core.services;

import at.lorrorix.flowy.core.cache.models.TriggerCronCache;
import at.lorrorix.flowy.core.cache.services.TriggerCronCacheCoreService;
import at.lorrorix.flowy.core.entities.EventEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.EventStatus;
import at.lorrorix.flowy.core.enums.EventType;
import at.lorrorix.flowy.core.exceptions.TriggerProcessMissingException;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.models.EventCronInput;
import at.lorrorix.flowy.core.repositories.EventRepository;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.core.repositories.TriggerCronRepository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.partition.NoDataMemberInClusterException;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class EventCoreService {

    private final InstanceIdManager instanceIdManager;
    private final ObjectMapper objectMapper;
    private final EventRepository eventRepository;
    private final TriggerCronRepository triggerCronRepository;
    private final ProcessRepository processRepository;

    private final TriggerCronCacheCoreService triggerCronCacheService;


    /**
     * Refreshes the cached trigger, then reads it only while holding its cache lock. If the lock
     * is held elsewhere the result is empty and no event is made. The private overload runs inside
     * this transaction.
     */
    @Transactional
    public Optional<Long> createCronEvent(final long triggerCronId) {
        Optional<TriggerCronCache> triggerCronOptional;
        try {
            triggerCronCacheService.update(triggerCronId);

            final boolean isLock = triggerCronCacheService.tryLock(triggerCronId);
            if (isLock) {
                try {
                    triggerCronOptional = triggerCronCacheService.get(triggerCronId);
                } finally {
                    // Unlocking in finally keeps a failing read from leaving the trigger locked.
                    triggerCronCacheService.unlock(triggerCronId);
                }
            } else {
                triggerCronOptional = Optional.empty();
            }
        } catch (NoDataMemberInClusterException e) {
            // Without a cache data member, the trigger row is read with a lock and wrapped in a
            // cache object, so event creation still goes ahead.
            triggerCronOptional = triggerCronRepository.findWithLockById(triggerCronId)
                    .map(TriggerCronCache::new);
        }

        return triggerCronOptional.flatMap(this::createCronEvent);
    }


    @NonNull
    private Optional<Long> createCronEvent(@NonNull final TriggerCronCache triggerCronCache) {
        // A trigger without a process is an error, not an empty result.
        if (triggerCronCache.getProcessId() == null) {
            throw new TriggerProcessMissingException(triggerCronCache.getName(), EventType.CRON);
        }

        log.debug("Schedule Cron Trigger [{}] - [{}]", triggerCronCache.getName(), triggerCronCache.getTriggerCondition());

        // detect next triggering time
        final var triggerTime = CronExpression.parse(triggerCronCache.getTriggerCondition())
            .next(LocalDateTime.now());

        // Example: condition 0 0 * * * * evaluated at 10:15:30 gives 11:00:00, and an event is
        // made only if no event is counted for this trigger, condition and time, so repeated calls
        // in that hour create one. A null next time skips the count, so toString is never called
        // on null.
        if (triggerTime == null || canCreateCronEvent(triggerCronCache.getId(), triggerCronCache.getTriggerCondition(), triggerTime)) {
            final Optional<ActiveStatus> processStatusOptional = processRepository.findStatusById(triggerCronCache.getProcessId());
            // If the process no longer exists, no event is created and the result is empty.
            if (processStatusOptional.isPresent()) {

                final EventEntity newEventEntity = new EventEntity();
                newEventEntity.setTriggerId(triggerCronCache.getId());
                newEventEntity.setProcess(processRepository.getReferenceById(triggerCronCache.getProcessId()));
                newEventEntity.setType(EventType.CRON);
                newEventEntity.setReceivingInstanceId(instanceIdManager.getInstanceId());
                newEventEntity.setPriority(triggerCronCache.getPriority());

                newEventEntity.setStatus(ActiveStatus.ACTIVE.equals(processStatusOptional.get()) ? EventStatus.NEW : EventStatus.PROCESS_INACTIVE);

                final EventCronInput input = new EventCronInput(triggerCronCache.getTriggerCondition(), triggerTime);
                // The input is stored as a generic map that Jackson converts from the
                // condition-and-time record.
                newEventEntity.setInput(objectMapper.convertValue(
                    input,
                    new TypeReference<Map<String, Object>>() {
                    }
                ));

                eventRepository.save(newEventEntity);
                return Optional.of(newEventEntity.getId());
            }
        }

        return Optional.empty();
    }

    private boolean canCreateCronEvent(final long cronTriggerId,
                                       final String triggerCondition,
                                       final LocalDateTime triggerTime) {
        // The time is compared as LocalDateTime.toString text, and zero matching events means the
        // slot is free.
        return eventRepository.countCurrentEvents(
                cronTriggerId,
                triggerCondition,
            triggerTime.toString()
        ) == 0;
    }

}
