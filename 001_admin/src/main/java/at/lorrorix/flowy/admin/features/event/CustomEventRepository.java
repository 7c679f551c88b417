/*
 * Declares custom event queries that go beyond derived repository methods, scoped either by a
 * process id or by an entity id. Searches come in pairs: each find method taking a request object
 * has a count method taking the same process id and request type, so the returned rows and the
 * total can be read separately. Report methods aggregate events as states, totals, durations and
 * per-instance figures, and are declared never to return null.
 */
package at.lorrorix.flowy.admin.features.event;

import at.lorrorix.flowy.admin.features.event.models.Event;
import at.lorrorix.flowy.admin.features.event.models.EventPerInstance;
import at.lorrorix.flowy.admin.features.event.models.EventState;
import at.lorrorix.flowy.admin.features.event.models.EventStatusCount;
import at.lorrorix.flowy.admin.features.event.models.EventStatusDuration;
import at.lorrorix.flowy.admin.features.event.models.EventTotalState;
import at.lorrorix.flowy.admin.features.event.models.ProcessIdName;
import at.lorrorix.flowy.admin.features.event.requests.EventSearchByStatusAndProcessIdRequest;
import at.lorrorix.flowy.admin.features.event.requests.EventSearchRequest;
import at.lorrorix.flowy.admin.features.event.requests.ProcessSearchByEventStatusAndProcessNameRequest;
import at.lorrorix.flowy.admin.features.event.requests.ReportRequest;
import at.lorrorix.flowy.admin.features.event.requests.ReportWithTypeRequest;
import at.lorrorix.flowy.core.models.EventIdProcessId;

import java.util.List;

import org.springframework.lang.NonNull;

public interface CustomEventRepository {

    /**
     * Returns counts grouped by event status for one process; takes no search request.
     */
    List<EventStatusCount> find(long processId);

    List<Event> find(long processId, EventSearchRequest searchRequest);

    long count(long processId, EventSearchRequest searchRequest);

    /**
     * Returns event and process id pairs filtered by the status and process-id request;
     * countEventsWithProcesses takes the same arguments.
     */
    List<EventIdProcessId> findEventsWithProcesses(long processId, EventSearchByStatusAndProcessIdRequest searchRequest);

    long countEventsWithProcesses(long processId, EventSearchByStatusAndProcessIdRequest searchRequest);

    /**
     * Returns process ids with names filtered by event status and process name;
     * countProcessesNames takes the same arguments.
     */
    List<ProcessIdName> findProcessesNames(long processId, ProcessSearchByEventStatusAndProcessNameRequest searchRequest);

    long countProcessesNames(long processId, ProcessSearchByEventStatusAndProcessNameRequest searchRequest);

    /**
     * Only this report takes a ReportWithTypeRequest; the other three take a plain ReportRequest,
     * and all four are keyed by entity id rather than process id.
     */
    @NonNull
    List<EventState> getStates(long entityId, @NonNull ReportWithTypeRequest reportWithTypeRequest);

    @NonNull
    List<EventTotalState> getStatesTotal(long entityId, @NonNull ReportRequest reportRequest);

    @NonNull
    List<EventStatusDuration> getDuration(long entityId, @NonNull ReportRequest searchRequest);

    @NonNull
    List<EventPerInstance> getPerInstance(long entityId, @NonNull ReportRequest searchRequest);
}
