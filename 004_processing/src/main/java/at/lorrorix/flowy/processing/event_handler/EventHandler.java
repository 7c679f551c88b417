/*
 * Turns matching unhandled events into new EVENT_HANDLER events for one trigger. handle derives a
 * type set and a status filter from the trigger's listen settings and asks EventHandlerRepository
 * for up to the configured number of events. For each event it builds an EventErrorHandlerInput
 * from the failed step-log exceptions, the event's own exception and its output cut down to the
 * process's output validation rule. It then saves a new event for the trigger's process and adds
 * the source event id to the caller's set.
 */
package at.lorrorix.flowy.processing.event_handler;

import static at.lorrorix.flowy.processing.consts.StepConst.BASE_CACHE_VARIABLE;

import at.lorrorix.flowy.core.cache.models.TriggerEventHandlerCache;
import at.lorrorix.flowy.core.cache.services.ValidationRuleCacheCoreService;
import at.lorrorix.flowy.core.entities.EventEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.EventStatus;
import at.lorrorix.flowy.core.enums.EventType;
import at.lorrorix.flowy.core.enums.ListenEventStatus;
import at.lorrorix.flowy.core.enums.ListenEventType;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.models.EventErrorHandlerInput;
import at.lorrorix.flowy.core.models.EventException;
import at.lorrorix.flowy.core.process_step_log.ProcessStepLogRepository;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.processing.globalsettings.ProcessingGlobalSettingManager;
import at.lorrorix.flowy.processing.repositories.EventProcessingRepository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
class EventHandler {

    private final ObjectMapper objectMapper;
    private final InstanceIdManager instanceIdManager;
    private final EventProcessingRepository eventProcessingRepository;
    private final ProcessRepository processRepository;
    private final EventHandlerRepository eventHandlerRepository;
    private final ProcessStepLogRepository processStepLogRepository;
    private final ValidationRuleCacheCoreService validationRuleCacheCoreService;
    private final ProcessingGlobalSettingManager globalSettingManager;

    /**
     * eventHandleIds is filled for the caller and shared across all triggers in one run. Because
     * it is a Set, an event matched by two triggers is recorded once, but each of those triggers
     * still creates its own EVENT_HANDLER event for it.
     */
    public void handle(
            @NonNull final TriggerEventHandlerCache trigger,
            @NonNull final Set<Long> eventHandleIds
    ) {
        final var eventTypes = prepareEventType(trigger.getListenType());
        // ALL becomes null, which the repository reads as FAILED or TIMEOUT. Any other value is
        // converted by name, so it needs an EventStatus constant with the same name, otherwise
        // valueOf throws IllegalArgumentException.
        final var eventStatus = ListenEventStatus.ALL == trigger.getListenStatus()
                ? null
                : EventStatus.valueOf(trigger.getListenStatus().name());

        // The configured eventsCount caps how many events one trigger picks up per call.
        eventHandlerRepository
                .find(
                        trigger.getListenProcessIds(),
                        eventTypes,
                        eventStatus,
                        trigger.getListenStartDate(),
                        globalSettingManager.getValues().getTriggerEventHandler().getEventsCount()
                )
                .forEach(eventHandle -> eventHandleIds.add(handleEvent(eventHandle, trigger)));
    }

    /**
     * A null result means no type filter. RUN_PROCESS widens to the sync, async and inline process
     * event types.
     */
    private Set<EventType> prepareEventType(@NonNull final ListenEventType listenEventType) {
        return switch (listenEventType) {
            case ALL -> null;
            case REST -> Set.of(EventType.REST);
            case CRON -> Set.of(EventType.CRON);
            case RUN_PROCESS -> Set.of(EventType.PROCESS_SYNC, EventType.PROCESS_ASYNC, EventType.PROCESS_INLINE);
            case MESSAGING -> Set.of(EventType.MESSAGING);
            case EVENT_HANDLER -> Set.of(EventType.EVENT_HANDLER);
            case MCP -> Set.of(EventType.MCP);
        };
    }

    /**
     * Returns the id of the source event, not the id of the EVENT_HANDLER event saved here.
     */
    private long handleEvent(final EventProcess eventHandle, final TriggerEventHandlerCache trigger) {
        log.info("Create EVENT_HANDLER event");
        // Exceptions from the failed step logs of the source event are carried into the input
        // alongside the event-level exception.
        final var logsExceptions = processStepLogRepository.findFailedLogExceptions(eventHandle.eventId());

        final var input = new EventErrorHandlerInput(
                eventHandle.processId(),
                eventHandle.eventId(),
                trigger.getListenStatus(),
                logsExceptions,
                new EventException(
                        eventHandle.exceptionMessage(),
                        eventHandle.exceptionStackTrace(),
                        eventHandle.exceptionName()
                ),
                validateOutput(eventHandle.output(), eventHandle.outputValidationRuleName())
        );

        final var eventEntity = new EventEntity();
        eventEntity.setType(EventType.EVENT_HANDLER);
        eventEntity.setReceivingInstanceId(instanceIdManager.getInstanceId());
        eventEntity.setTriggerId(trigger.getId());
        // The new event belongs to the trigger's process, not to the process of the source event.
        // getReferenceById gives a JPA reference without loading the row.
        eventEntity.setProcess(processRepository.getReferenceById(trigger.getProcessId()));
        // The input is nested under the flowy key and converted by Jackson to the type that
        // setInput takes.
        eventEntity.setInput(objectMapper.convertValue(Map.of(BASE_CACHE_VARIABLE, input), new TypeReference<>() {
        }));
        eventEntity.setStatus(
                ActiveStatus.ACTIVE.equals(eventHandle.processStatus())
                        ? EventStatus.NEW
                        : EventStatus.PROCESS_INACTIVE
        );

        eventProcessingRepository.save(eventEntity);

        return eventHandle.eventId();
    }

    /**
     * Returns the output unchanged when there is no output, no rule name, or no rule with that
     * name. Otherwise it returns a new map holding only the keys that match a rule field name.
     * Example: output {a:1, b:2} with rule fields [a] gives {a:1}.
     */
    @Nullable
    private Map<String, Object> validateOutput(
            @Nullable final Map<String, Object> output,
            @Nullable final String outputValidationRuleName
    ) {
        if (output == null || outputValidationRuleName == null) {
            return output;
        }

        // An unknown rule name is treated like having no rule, so the output is left untouched.
        final var validationRule = validationRuleCacheCoreService.getOrLoad(outputValidationRuleName);
        if (validationRule.isEmpty()) {
            return output;
        }

        // Field names are compared exactly and case-sensitively, and each output key scans the
        // whole field list. The three-argument collect with HashMap.put is used because
        // Collectors.toMap would throw on null values.
        final var fields = validationRule.get().getFields();

        // keep only the keys declared in the validation rule; values may be null
        return output.keySet()
                .stream()
                .filter(key -> fields.stream().anyMatch(f -> f.getName().equals(key)))
                .collect(HashMap::new, (map, key) -> map.put(key, output.get(key)), HashMap::putAll);
    }
}
