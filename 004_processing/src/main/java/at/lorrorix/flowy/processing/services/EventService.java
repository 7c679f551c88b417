/*
 * Records incoming work as EventEntity rows. These cover REST, messaging and MCP trigger hits,
 * REST requests that failed validation, and child process runs started from another event. The
 * trigger paths turn their input into a Map with the ObjectMapper and share createEvent.
 * createEvent requires a process id, stamps the receiving instance and the trigger priority, and
 * sets the status from the cached process status. The validation-failure and child-run paths build
 * their entities themselves. Every public method is transactional, so the private helper runs
 * inside the caller's transaction.
 */
package at.lorrorix.flowy.processing.services;

import at.lorrorix.flowy.core.cache.models.TriggerCache;
import at.lorrorix.flowy.core.cache.models.TriggerMcpCache;
import at.lorrorix.flowy.core.cache.models.TriggerMessagingCache;
import at.lorrorix.flowy.core.cache.models.TriggerRestCache;
import at.lorrorix.flowy.core.entities.EventEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.EventStatus;
import at.lorrorix.flowy.core.enums.EventType;
import at.lorrorix.flowy.core.exceptions.NotExistProcessException;
import at.lorrorix.flowy.core.exceptions.TriggerProcessMissingException;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.repositories.EventRepository;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.processing.cache.services.ProcessCacheService;
import at.lorrorix.flowy.processing.handlers.FlowyControllerAdvice;
import at.lorrorix.flowy.processing.models.EventRestRequestInput;
import at.lorrorix.flowy.processing.models.MessagingRecord;
import at.lorrorix.flowy.processing.models.RestTriggerRequest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class EventService {
    private final InstanceIdManager instanceIdManager;
    private final ObjectMapper objectMapper;

    private final EventRepository eventRepository;
    private final ProcessRepository processRepository;

    private final ProcessCacheService processCacheService;

    private final FlowyControllerAdvice flowyControllerAdvice;


    @Transactional
    public long createRestEvent(@NonNull final TriggerRestCache triggerCache, @NonNull final RestTriggerRequest request) {
        // The request, including the parts that failed validation, is flattened into a generic map
        // so that it can be stored as the event input.
        final var map = objectMapper.convertValue(
                new EventRestRequestInput(request.getPath(),
                        request.getMethod(),
                        request.getQueryParameters(),
                        request.getBody(),
                        request.getHeaders(),
                        request.getUserId(),
                        request.getPathVariables(),
                        request.getInvalidHeaders(),
                        request.getInvalidQueryParameters(),
                        request.getInvalidPathVariables(),
                        request.getInvalidBody()),
                new TypeReference<Map<String, Object>>() {
                });
        // The process id comes from the trigger itself, so a trigger without one makes createEvent
        // throw.
        return createEvent(triggerCache, triggerCache.getProcessId(), map, EventType.REST);
    }

    @Transactional
    public void createRestFailedValidationEvent(@NonNull final TriggerRestCache triggerCache, @NonNull final RestTriggerRequest request, @NonNull final String exceptionMessage) {
        // When the trigger does not log faulty requests, nothing is stored and the method simply
        // returns.
        if (triggerCache.isLogFaultyRequest()) {
            final var map = objectMapper.convertValue(
                    new EventRestRequestInput(request.getPath(),
                            request.getMethod(),
                            request.getQueryParameters(),
                            request.getBody(),
                            request.getHeaders(),
                            request.getUserId(),
                            request.getPathVariables(),
                            request.getInvalidHeaders(),
                            request.getInvalidQueryParameters(),
                            request.getInvalidPathVariables(),
                            request.getInvalidBody()),
                    new TypeReference<Map<String, Object>>() {
                    });

            // The event output holds the bad-validation response built from the exception message,
            // converted to a map in the same way as the input.
            final var output = objectMapper.convertValue(flowyControllerAdvice.getBadValidationFlowyResponse(exceptionMessage), new TypeReference<Map<String, Object>>() {
            });
            log.info("Create event [{}] by trigger [{}]", EventType.REST, triggerCache.getProcessId());

            final var eventEntity = new EventEntity();
            eventEntity.setTriggerId(triggerCache.getId());
            eventEntity.setType(EventType.REST);
            eventEntity.setReceivingInstanceId(instanceIdManager.getInstanceId());
            // Unlike createEvent, a missing process id does not throw here; the event is stored
            // without a process.
            eventEntity.setProcess(triggerCache.getProcessId() == null ? null : processRepository.getReferenceById(triggerCache.getProcessId()));
            eventEntity.setInput(map);
            eventEntity.setOutput(output);
            eventEntity.setRespondSent(false);
            eventEntity.setPriority(triggerCache.getPriority());
            // VALIDATION_FAILED is set whether or not the process is active, and this path never
            // looks up the process in the cache.
            eventEntity.setStatus(EventStatus.VALIDATION_FAILED);

            eventRepository.saveAndFlush(eventEntity);
        }
    }

    @Transactional
    public void createMessagingEvent(@NonNull final TriggerMessagingCache trigger, @NonNull final MessagingRecord input) {
        // Messaging events take their process id from the trigger, so a trigger without one throws
        // TriggerProcessMissingException.
        createEvent(trigger, trigger.getProcessId(), objectMapper.convertValue(input, new TypeReference<Map<String, Object>>() {
        }), EventType.MESSAGING);
    }

    @NonNull
    @Transactional
    public Optional<EventEntity> createRunProcessEvent(final long parentEventId, final long parentProcessId, @NonNull final String processName, @NonNull final Map<String, Object> input, final short priority, @NonNull final EventType eventType) {
        // An unknown process name returns an empty Optional instead of throwing, and no event is
        // written.
        return processCacheService.get(processName)
                .map(processInstance -> {
                    final var event = new EventEntity();
                    event.setProcess(processRepository.getReferenceById(processInstance.getId()));
                    event.setType(eventType);
                    // Both instance ids are set to this instance, whereas trigger events set only
                    // the receiving instance.
                    event.setInstanceId(instanceIdManager.getInstanceId());
                    event.setReceivingInstanceId(instanceIdManager.getInstanceId());
                    event.setParentEventId(parentEventId);
                    event.setParentProcessId(parentProcessId);
                    event.setPriority(priority);
                    // An inactive target still gets an event, marked PROCESS_INACTIVE instead of
                    // NEW.
                    event.setStatus(ActiveStatus.ACTIVE.equals(processInstance.getStatus()) ? EventStatus.NEW : EventStatus.PROCESS_INACTIVE);
                    event.setInput(input);
                    // Saved without a flush, so the insert may be deferred until the transaction
                    // flushes or commits.
                    return eventRepository.save(event);
                });
    }

    @Transactional
    public long createMcpEvent(@NonNull final TriggerMcpCache triggerCache, @NonNull final Long processId, @NonNull final Map<String, Object> arguments) {
        // MCP callers pass the process id separately instead of it being read from the trigger.
        return createEvent(triggerCache, processId, arguments, EventType.MCP);
    }

    private Long createEvent(@NonNull final TriggerCache triggerCache, @Nullable final Long processId, @NonNull final Map<String, Object> input, @NonNull final EventType type) {
        // Checked before anything is built, so a trigger with no process stores nothing.
        if (Objects.isNull(processId)) {
            throw new TriggerProcessMissingException(triggerCache.getName(), type);
        }

        log.info("Create event [{}] by trigger [{}]", type, processId);
        final var eventEntity = new EventEntity();
        eventEntity.setTriggerId(triggerCache.getId());
        eventEntity.setType(type);
        eventEntity.setReceivingInstanceId(instanceIdManager.getInstanceId());
        eventEntity.setProcess(processRepository.getReferenceById(processId));
        eventEntity.setInput(input);
        eventEntity.setRespondSent(false);
        eventEntity.setPriority(triggerCache.getPriority());
        // The status comes from the process cache, not from the database. A process missing from
        // the cache throws NotExistProcessException, and because nothing is saved yet, no event is
        // left behind. For example, a cached status of ACTIVE gives NEW, and any other status
        // gives PROCESS_INACTIVE.
        final var processStatus = processCacheService.get(processId.longValue())
                .orElseThrow(NotExistProcessException::new)
                .getStatus();
        eventEntity.setStatus(ActiveStatus.ACTIVE.equals(processStatus) ? EventStatus.NEW : EventStatus.PROCESS_INACTIVE);

        // Flushing makes the insert run now so that its generated id can be returned to the
        // caller.
        return eventRepository.saveAndFlush(eventEntity).getId();
    }

}
