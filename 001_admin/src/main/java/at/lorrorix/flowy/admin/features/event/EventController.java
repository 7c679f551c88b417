/*
 * Exposes event operations as HTTP endpoints under /event, and each handler hands its arguments
 * straight to EventService with no logic of its own. Most handlers take the caller's user id from
 * the authenticated principal and pass it on with the request. Query parameters bind into request
 * objects that are validated before the service runs. Path variables carry either an event id or a
 * process id.
 */
package at.lorrorix.flowy.admin.features.event;

import at.lorrorix.flowy.admin.features.event.models.Event;
import at.lorrorix.flowy.admin.features.event.models.EventDurationResponse;
import at.lorrorix.flowy.admin.features.event.models.EventFull;
import at.lorrorix.flowy.admin.features.event.models.EventPerInstance;
import at.lorrorix.flowy.admin.features.event.models.EventState;
import at.lorrorix.flowy.admin.features.event.models.EventTotalState;
import at.lorrorix.flowy.admin.features.event.models.ProcessIdName;
import at.lorrorix.flowy.admin.features.event.requests.EventSearchByStatusAndProcessIdRequest;
import at.lorrorix.flowy.admin.features.event.requests.EventSearchRequest;
import at.lorrorix.flowy.admin.features.event.requests.ProcessSearchByEventStatusAndProcessNameRequest;
import at.lorrorix.flowy.admin.features.event.requests.ReportRequest;
import at.lorrorix.flowy.admin.features.event.requests.ReportWithTypeRequest;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.core.models.EventIdProcessId;
import at.lorrorix.flowy.core.models.EventIdResponse;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Declares, in the OpenAPI description only, that every endpoint here needs the security scheme
 * named X-Auth-Token; the user id itself comes from Spring Security's principal.
 */
@SecurityRequirement(name = "X-Auth-Token")
@RestController
@RequestMapping("/event")
@RequiredArgsConstructor
final class EventController {

    /**
     * Each handler makes exactly one call on this service and returns whatever that call returns.
     */
    private final EventService eventService;

    @GetMapping
    PageResponse<Event> getEvents(@Valid final EventSearchRequest eventSearchRequest,
            @AuthenticationPrincipal final long userId) {
        return eventService.list(eventSearchRequest, userId);
    }

    @GetMapping("/{id}")
    EventFull getEventById(@PathVariable final long id,
            @AuthenticationPrincipal final long userId) {
        return eventService.findById(id, userId);
    }

    /**
     * Returns the id of the process's newest event, or a not-found error when the process has no
     * events.
     */
    @GetMapping("/most-recent/{processId}")
    EventIdResponse getMostRecentEventId(@PathVariable final long processId) {
        return eventService.getMostRecentEventId(processId);
    }

    /**
     * Uses POST because it updates the stored events of the process; the response has no body.
     */
    @PostMapping("/interrupt/{processId}")
    void interruptEventsByProcessId(@PathVariable final long processId) {
        eventService.interruptEventsByProcessId(processId);
    }

    /**
     * Returns a page of event id and process id pairs matching the status and process filter.
     */
    @GetMapping("/with-processes")
    PageResponse<EventIdProcessId> getEventsWithProcesses(final @Valid EventSearchByStatusAndProcessIdRequest eventSearchByStatusAndProcessIdRequest,
            @AuthenticationPrincipal final long userId) {
        return eventService.getEventsWithProcesses(userId, eventSearchByStatusAndProcessIdRequest);
    }

    /**
     * Returns a page of process ids with names, filtered by event status and process name.
     */
    @GetMapping("/processes-names")
    PageResponse<ProcessIdName> getProcessesNames(final @Valid ProcessSearchByEventStatusAndProcessNameRequest processSearchByEventStatusAndProcessNameRequest,
            @AuthenticationPrincipal final long userId) {
        return eventService.getProcessesNames(userId, processSearchByEventStatusAndProcessNameRequest);
    }

    /**
     * Only this report takes a ReportWithTypeRequest; the other reports take a plain
     * ReportRequest.
     */
    @GetMapping("/states")
    List<EventState> getStatesReport(@Valid final ReportWithTypeRequest reportWithTypeRequest,
            @AuthenticationPrincipal final long userId) {
        return eventService.getStates(userId, reportWithTypeRequest);
    }

    @GetMapping("/states/total")
    List<EventTotalState> getTotalStatesReport(@Valid final ReportRequest reportRequest,
            @AuthenticationPrincipal final long userId) {
        return eventService.getStatesTotal(userId, reportRequest);
    }

    @GetMapping("/duration")
    List<EventDurationResponse> getDuration(@Valid final ReportRequest request,
            @AuthenticationPrincipal final long userId) {
        return eventService.getDuration(userId, request);
    }

    @GetMapping("/per-instance")
    List<EventPerInstance> getPerInstance(@Valid final ReportRequest request,
            @AuthenticationPrincipal final long userId) {
        return eventService.getPerInstance(userId, request);
    }

    /**
     * Creates a new event that repeats the given one and answers with the new event's id and its
     * process id.
     */
    @PostMapping("/{id}/re-run")
    EventIdProcessId rerunEventById(@PathVariable final long id,
            @AuthenticationPrincipal final long userId) {
        return eventService.rerunEventById(id, userId);
    }

}
