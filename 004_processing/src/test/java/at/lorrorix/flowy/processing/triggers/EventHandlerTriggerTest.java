/*
 * Checks that a failed REST event is handed to an event-handler trigger exactly once. The test
 * builds a failing process behind a REST trigger, a handler process, and a trigger_event_handler
 * row that listens for FAILED REST events of that process, and mirrors the trigger in Hazelcast.
 * It then triggers the failure over HTTP and calls HandleEventsInternalJob directly until the
 * EVENT_HANDLER event appears. Finally it checks the failure data passed as $.flowy input and that
 * running the job again adds no second event.
 */
package at.lorrorix.flowy.processing.triggers;

import at.lorrorix.flowy.core.cache.models.TriggerEventHandlerCache;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ListenEventStatus;
import at.lorrorix.flowy.core.enums.ListenEventType;
import at.lorrorix.flowy.core.enums.RequestMethodType;
import at.lorrorix.flowy.processing.jobs.HandleEventsInternalJob;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Event-handler triggers: failed events of the listened processes become EVENT_HANDLER events of the
 * trigger's process (job HANDLE_EVENTS), which get the failure as $.flowy input.
 */
class EventHandlerTriggerTest extends TriggerTestSupport {

    private static final String CACHE = "trigger-event-handler-cache";

    @Autowired
    private HandleEventsInternalJob handleEventsInternalJob;

    @Test
    void failedRestEventRunsTheHandlerProcessOnce() throws Exception {
        // The Groovy step always throws, so every event of this process fails with that message.
        final long failingId = createProcess(unique("failing"), ActiveStatus.ACTIVE, 60000, """
                {"scriptEngine":"GROOVY","steps":[
                  {"id":1,"name":"broken","type":"GROOVY","properties":{"set":{"$.x":"throw new IllegalStateException('handler-boom')"}}}]}""");
        // The handler only copies the failed event's id, so it succeeds whenever the handler input
        // is present.
        final long handlerId = createProcess(unique("handler"), ActiveStatus.ACTIVE, 60000, """
                {"steps":[{"id":1,"name":"read","type":"SET_VARIABLES","properties":{"set":{"$.seen":"$.flowy.failedEventId"}}}]}""");
        final String url = "/" + unique("failing");
        final long restTriggerId = createRestTrigger(failingId, url, RequestMethodType.GET, false);
        // The listen start is one minute in the past, so the failure created later in the test
        // falls after it and is picked up.
        final long triggerId = jdbc.queryForObject("""
                insert into trigger_event_handler (name, status, process_id, listen_type, listen_status, listen_start_date, created_on, modified_on)
                values (?, 'ACTIVE', ?, 'REST', 'FAILED', now() - interval '1 minute', now(), now()) returning id""",
                Long.class, unique("handler"), handlerId);
        // This link row limits the handler to failures of the failing process.
        jdbc.update("""
                insert into trigger_event_handler_listen_process (created_on, trigger_event_handler_id, listen_process_id)
                values (now(), ?, ?)""", triggerId, failingId);
        try {
            // The cache entry repeats the database row's listen type, status, process set and
            // start time.
            hazelcastInstance.getMap(CACHE).put(triggerId, new TriggerEventHandlerCache(triggerId, OffsetDateTime.now(), "handler",
                    ActiveStatus.ACTIVE, null, handlerId, (short) 64, Set.of(), ListenEventType.REST, ListenEventStatus.FAILED,
                    Set.of(failingId), OffsetDateTime.now().minusMinutes(1)));

            // The failing process answers with status 500, and the response data carries the id of
            // the failed event.
            final var failed = call(HttpMethod.GET, url, null, null);
            assertThat(failed.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
            final long failedEventId = json(failed).at("/data/eventId").asLong();

            // The job is called on every poll rather than waiting for its own schedule, and the
            // query yields null until the handler event exists.
            final Long handlerEventId = await(Duration.ofSeconds(10), () -> {
                handleEventsInternalJob.execute();
                return jdbc.query("select id from event where trigger_id = ? and type = 'EVENT_HANDLER'",
                        rs -> rs.next() ? rs.getLong(1) : null, triggerId);
            });
            await(Duration.ofSeconds(10), () -> "SUCCESSFUL".equals(eventStatus(handlerEventId)));
            // The handler event's input carries the failure under flowy: the failed event id, the
            // process that failed and the step exception messages.
            final var input = objectMapper.readTree(jdbc.queryForObject("select input::text from event where id = ?", String.class, handlerEventId));
            assertThat(input.at("/flowy/failedEventId").asLong()).isEqualTo(failedEventId);
            assertThat(input.at("/flowy/triggerProcessId").asLong()).isEqualTo(failingId);
            assertThat(input.at("/flowy/stepExceptions/0/exceptionMessage").asText()).contains("handler-boom");

            // the failed event is marked handled and not handled twice
            assertThat(jdbc.queryForObject("select is_handled from event where id = ?", Boolean.class, failedEventId)).isTrue();
            // A second job run after the failure was marked handled must not create a new handler
            // event.
            handleEventsInternalJob.execute();
            assertThat(jdbc.queryForObject("select count(*) from event where trigger_id = ?", Long.class, triggerId)).isOne();
        } finally {
            deleteTrigger(CACHE, triggerId);
            // The REST trigger's cache entry is removed directly, while the handler trigger goes
            // through deleteTrigger.
            hazelcastInstance.getMap("trigger-rest-cache").remove(restTriggerId);
        }
    }
}
