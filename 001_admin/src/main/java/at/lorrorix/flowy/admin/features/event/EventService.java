/*
 * Implements the event admin operations behind EventController: paged searches, reports,
 * single-event lookup, interrupting a process's events and re-running an event. Searches and
 * reports go to CustomEventRepository together with the user id. Lookups by id and writes go
 * through EventAdminRepository. Before a lookup or re-run returns or writes anything,
 * ResourceRoleService checks the user's permission on the event's process or trigger.
 */
package at.lorrorix.flowy.admin.features.event;

import at.lorrorix.flowy.admin.features.event.models.Event;
import at.lorrorix.flowy.admin.features.event.models.EventDuration;
import at.lorrorix.flowy.admin.features.event.models.EventDurationResponse;
import at.lorrorix.flowy.admin.features.event.models.EventFull;
import at.lorrorix.flowy.admin.features.event.models.EventPerInstance;
import at.lorrorix.flowy.admin.features.event.models.EventState;
import at.lorrorix.flowy.admin.features.event.models.EventStatusDuration;
import at.lorrorix.flowy.admin.features.event.models.EventTotalState;
import at.lorrorix.flowy.admin.features.event.models.ProcessIdName;
import at.lorrorix.flowy.admin.features.event.requests.EventSearchByStatusAndProcessIdRequest;
import at.lorrorix.flowy.admin.features.event.requests.EventSearchRequest;
import at.lorrorix.flowy.admin.features.event.requests.ProcessSearchByEventStatusAndProcessNameRequest;
import at.lorrorix.flowy.admin.features.event.requests.ReportRequest;
import at.lorrorix.flowy.admin.features.event.requests.ReportWithTypeRequest;
import at.lorrorix.flowy.admin.features.resource.services.PageRequestService;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.core.entities.EventEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.EventStatus;
import at.lorrorix.flowy.core.enums.EventType;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.models.EventIdProcessId;
import at.lorrorix.flowy.core.models.EventIdResponse;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
class EventService {

    private final ResourceRoleService resourceRoleService;

    /**
     * Used for lookups and updates by event or process id.
     */
    private final EventAdminRepository eventAdminRepository;
    /**
     * Takes the user id with every query, for searches, counts and reports.
     */
    private final CustomEventRepository customEventRepository;

    private final PageRequestService pageRequestService;
    private final InstanceIdManager instanceIdManager;

    /**
     * Checks that the requested sort field belongs to Event, then runs two separate queries with
     * the same user and request: one for the page's items and one for the total count.
     */
    PageResponse<Event> list(final EventSearchRequest request, final long userId) {
        pageRequestService.validationOrderField(Event.class, request);

        final var items = customEventRepository.find(userId, request);
        final var count = customEventRepository.count(userId, request);

        return new PageResponse<>(request.getPage(), request.getSize(), count, items);
    }

    @Transactional
    public EventFull findById(final long id, final long userId) {
        final var eventEntity = eventAdminRepository.findById(id)
                .orElseThrow(HttpNotFoundException::new);

        // An event of a deleted process has none; id 0 matches no resource role, so only a super
        // user passes the process check then.
        final long processId = eventEntity.getProcess() == null ? 0L : eventEntity.getProcess().getId();
        // An event without a trigger id is checked only against VIEW on its process.
        if (eventEntity.getTriggerId() == null) {
            resourceRoleService.checkPermission(userId, processId, ResourceType.PROCESS, PermissionType.VIEW);
        } else {
            // Process-started and re-run events are checked on their process; trigger events are
            // checked on the trigger itself. For example, a CRON event with trigger id 7 needs
            // VIEW on TRIGGER_CRON 7.
            final var resourceId = Set.of(EventType.PROCESS_SYNC, EventType.PROCESS_ASYNC, EventType.PROCESS_INLINE, EventType.RERUN_EVENT).contains(eventEntity.getType()) ?
                    processId : eventEntity.getTriggerId();
            // A switch expression without a default must be exhaustive, so adding an EventType
            // constant stops this compiling until the constant gets a case here.
            final var resourceType = switch (eventEntity.getType()) {
                case CRON -> ResourceType.TRIGGER_CRON;
                case REST -> ResourceType.TRIGGER_REST;
                case MESSAGING -> ResourceType.TRIGGER_MESSAGING;
                case EVENT_HANDLER -> ResourceType.TRIGGER_EVENT_HANDLER;
                case MCP -> ResourceType.TRIGGER_MCP;
                case PROCESS_SYNC, PROCESS_ASYNC, PROCESS_INLINE, RERUN_EVENT -> ResourceType.PROCESS;
            };
            resourceRoleService.checkPermission(userId, resourceId, resourceType, PermissionType.VIEW);
        }

        return new EventFull(eventEntity);
    }

    /**
     * Takes the event with the highest id for the process as the most recent one, and throws
     * not-found when the process has none.
     */
    EventIdResponse getMostRecentEventId(final long processId) {
        final var idProj = eventAdminRepository.findTopByProcessIdOrderByIdDesc(processId)
                .orElseThrow(HttpNotFoundException::new);
        return new EventIdResponse(idProj.getId());
    }

    /**
     * Both updates run in one transaction, request status first and then acknowledged status, so a
     * runtime failure in either rolls back both.
     */
    @Transactional
    public void interruptEventsByProcessId(final long processId) {
        eventAdminRepository.setInterruptRequestStatus(processId);
        eventAdminRepository.setInterruptAcknowledgedStatus(processId);
    }

    PageResponse<EventIdProcessId> getEventsWithProcesses(final long userId, final EventSearchByStatusAndProcessIdRequest request) {
        var eventProcesses = customEventRepository.findEventsWithProcesses(userId, request);
        var count = customEventRepository.countEventsWithProcesses(userId, request);
        return new PageResponse<>(request.getPage(), request.getSize(), count, eventProcesses);
    }

    PageResponse<ProcessIdName> getProcessesNames(final long userId, final ProcessSearchByEventStatusAndProcessNameRequest request) {
        var processesNames = customEventRepository.findProcessesNames(userId, request);
        var count = customEventRepository.countProcessesNames(userId, request);
        return new PageResponse<>(request.getPage(), request.getSize(), count, processesNames);
    }

    List<EventState> getStates(final long userId, final ReportWithTypeRequest request) {
        return customEventRepository.getStates(userId, request);
    }

    List<EventTotalState> getStatesTotal(final long userId, final ReportRequest request) {
        return customEventRepository.getStatesTotal(userId, request);
    }

    /**
     * Groups the flat rows by status. For example, rows (DONE, d1), (ERROR, d1), (DONE, d2) give
     * DONE with [d1, d2] and ERROR with [d1].
     */
    List<EventDurationResponse> getDuration(final long userId, final ReportRequest request) {
        final var durations = customEventRepository.getDuration(userId, request);

        // Statuses come out in HashSet order, not row order, while each status keeps its rows in
        // repository order. Every status rescans the full list, and an empty list gives an empty
        // result.
        return durations.stream()
                .map(EventStatusDuration::getStatus)
                .collect(Collectors.toSet())
                .stream()
                .map(status -> new EventDurationResponse(
                        status,
                        durations.stream()
                                .filter(d -> d.getStatus().equals(status))
                                .map(d -> new EventDuration(d.getDate(), d.getAverage(), d.getMaxTime(), d.getMinTime()))
                                .toList()
                ))
                .toList();
    }

    List<EventPerInstance> getPerInstance(final long userId, final ReportRequest request) {
        return customEventRepository.getPerInstance(userId, request);
    }

    /**
     * Copies the event into a new RERUN_EVENT event for the same process, which needs USE rather
     * than VIEW permission on that process.
     */
    public EventIdProcessId rerunEventById(final long id, final long userId) {
        final var eventEntity = eventAdminRepository.findWithProcessById(id)
                .orElseThrow(HttpNotFoundException::new);
        // Events that no longer have a process cannot be re-run, because the new event needs one
        // to run against.
        if (eventEntity.getProcess() == null) {
            throw new HttpBadRequestException("The event must have a process");
        }
        resourceRoleService.checkPermission(userId, eventEntity.getProcess().getId(), ResourceType.PROCESS, PermissionType.USE);
        final var newEventEntity = new EventEntity();
        newEventEntity.setProcess(eventEntity.getProcess());
        newEventEntity.setType(EventType.RERUN_EVENT);
        // The new event is received by this instance, not by the instance that received the
        // original.
        newEventEntity.setReceivingInstanceId(instanceIdManager.getInstanceId());
        newEventEntity.setPriority(eventEntity.getPriority());
        // The event is only marked NEW when its process is ACTIVE; otherwise it is stored as
        // PROCESS_INACTIVE.
        newEventEntity.setStatus(ActiveStatus.ACTIVE.equals(eventEntity.getProcess().getStatus()) ? EventStatus.NEW : EventStatus.PROCESS_INACTIVE);
        // Processing puts a REST event's input under $.restRequest, any other event's at the root:
        // the re-run of a REST event gets it under restRequest, so its process sees the same input
        newEventEntity.setInput(EventType.REST.equals(eventEntity.getType())
                ? Collections.singletonMap("restRequest", eventEntity.getInput()) : eventEntity.getInput());
        eventAdminRepository.save(newEventEntity);

        // The id is read from newEventEntity after save, not from save's return value, so this
        // relies on save filling the generated id into the instance it was given.
        return new EventIdProcessId(newEventEntity.getId(), newEventEntity.getProcess().getId());
    }

}
