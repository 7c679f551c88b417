/*
 * Tests the event, step log and history endpoints against rows inserted straight into the
 * database, without any real processing. The event helper makes an event in a chosen status. The
 * tests then read lists, reports and details over HTTP and check status changes with SQL. They
 * cover interrupting and re-running events, step logs and events that outlive their process, and
 * the history, including the stored file of a deleted static resource.
 */
package at.lorrorix.flowy.admin;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * Events (as processing records them) with their reports, interrupt and re-run; process step logs;
 * the history of a resource and of its deletion.
 */
class EventJobsTest extends AdminJobsTest {

    /**
     * Inserts a REST event on instance-a, created and started two seconds ago. The status is bound
     * twice: once as the column value and once in the case expression. That case sets finished_on
     * only for SUCCESSFUL or FAILED and leaves it null for any other status. The input is cast to
     * json, so it must be valid JSON text.
     */
    private long event(final long processId, final String status, final String input) {
        return jdbc.queryForObject("""
                insert into event (created_on, modified_on, process_id, type, status, input, instance_id, receiving_instance_id,
                                   processing_start_on, finished_on)
                values (now() - interval '2 seconds', now(), ?, 'REST', ?, ?::json, 'instance-a', 'instance-a',
                        now() - interval '2 seconds', case when ? in ('SUCCESSFUL', 'FAILED') then now() end)
                returning id""", Long.class, processId, status, input, status);
    }

    @Test
    void eventsAreListedReportedInterruptedAndRunAgain() {
        final var admin = adminToken();
        final long processId = createProcess(admin, unique("process"), null);
        // One event is made in each of four states, so interrupt can be checked on a waiting, a
        // running and a finished event.
        final long waiting = event(processId, "NEW", "{\"n\": 1}");
        final long running = event(processId, "IN_PROGRESS", "{\"n\": 2}");
        final long done = event(processId, "SUCCESSFUL", "{\"n\": 3}");
        final long failed = event(processId, "FAILED", "{\"n\": 4}");

        assertThat(ok(HttpMethod.GET, "/event?processId=" + processId, admin, null).get("items").findValuesAsText("id"))
                .containsExactlyInAnyOrder("" + waiting, "" + running, "" + done, "" + failed);
        assertThat(ok(HttpMethod.GET, "/event/" + done, admin, null).get("status").asText()).isEqualTo("SUCCESSFUL");
        // The window spans one hour on each side of now. In UTC the offset prints as Z, so the
        // unencoded query holds no '+' that could be read as a space.
        final String range = "dateFrom=" + OffsetDateTime.now(ZoneOffset.UTC).minusHours(1) + "&dateTill="
                + OffsetDateTime.now(ZoneOffset.UTC).plusHours(1) + "&processId=" + processId;
        assertThat(ok(HttpMethod.GET, "/event/states?reportType=HOUR&" + range, admin, null).toString()).contains("SUCCESSFUL", "FAILED");
        assertThat(ok(HttpMethod.GET, "/event/states/total?" + range, admin, null).toString()).contains("SUCCESSFUL");
        // The finished event's start is moved 65 seconds before its end, so its duration becomes
        // about 65. The assertion allows 64 to 66 to absorb rounding.
        jdbc.update("update event set processing_start_on = finished_on - interval '65 seconds' where id = ?", done);
        assertThat(ok(HttpMethod.GET, "/event/duration?" + range, admin, null).findValuesAsText("maxTime"))
                .anySatisfy(maxTime -> assertThat(Double.parseDouble(maxTime)).isBetween(64.0, 66.0));
        assertThat(ok(HttpMethod.GET, "/event/per-instance?" + range, admin, null).toString()).contains("instance-a");

        // Interrupting the process acknowledges the NEW event at once, only requests the interrupt
        // for the running one and leaves finished events as they are.
        ok(HttpMethod.POST, "/event/interrupt/" + processId, admin, null);
        assertThat(jdbc.queryForObject("select status from event where id = ?", String.class, waiting)).isEqualTo("INTERRUPT_ACKNOWLEDGED");
        assertThat(jdbc.queryForObject("select status from event where id = ?", String.class, running)).isEqualTo("INTERRUPT_REQUEST");
        assertThat(jdbc.queryForObject("select status from event where id = ?", String.class, done)).isEqualTo("SUCCESSFUL");

        // processing gives a REST event's input to the process as $.restRequest, a re-run's as the root
        final long rerun = ok(HttpMethod.POST, "/event/" + failed + "/re-run", admin, null).get("eventId").asLong();
        // The comparison runs on jsonb, so key order and whitespace do not matter. The re-run of
        // the FAILED event, whose input was {"n": 4}, must carry that input under restRequest.
        final String sameInput = "select type, status, input::jsonb = '{\"restRequest\": {\"n\": 4}}'::jsonb as same_input from event where id = ?";
        assertThat(jdbc.queryForMap(sameInput, rerun))
                .containsEntry("type", "RERUN_EVENT").containsEntry("status", "NEW").containsEntry("same_input", true);
        // Re-running a re-run must give the same input again, not wrap it a second time.
        final long rerunOfRerun = ok(HttpMethod.POST, "/event/" + rerun + "/re-run", admin, null).get("eventId").asLong();
        assertThat(jdbc.queryForMap(sameInput, rerunOfRerun)).containsEntry("same_input", true);
        // The second re-run is the newest event of the process, so most-recent must return it.
        assertThat(ok(HttpMethod.GET, "/event/most-recent/" + processId, admin, null).get("eventId").asLong()).isEqualTo(rerunOfRerun);
    }

    @Test
    void stepLogsShowCacheAndFailures() {
        final var admin = adminToken();
        final long processId = createProcess(admin, unique("process"), null);
        final long eventId = event(processId, "FAILED", "{}");
        // The step log has cache, exception and debug log all set, so each of the three detail
        // endpoints below has something to return.
        final long log = jdbc.queryForObject("""
                insert into process_step_log (created_on, process_id, event_id, instance_id, step_id, step_type, status, finished_on,
                                              cache, exception_message, exception_name, debug_log)
                values (now(), ?, ?, 'instance-a', 1, 'LOG', 'FAILED', now(), '{"x": 1}', 'boom', 'IllegalStateException', 'line 1')
                returning id""", Long.class, processId, eventId);
        assertThat(ok(HttpMethod.GET, "/process-step-log?eventId=" + eventId, admin, null).get("items").findValuesAsText("id"))
                .containsExactly("" + log);
        assertThat(ok(HttpMethod.GET, "/process-step-log/" + log + "/cache", admin, null).toString()).contains("\"x\"");
        assertThat(ok(HttpMethod.GET, "/process-step-log/" + log + "/exception", admin, null).toString()).contains("boom");
        assertThat(ok(HttpMethod.GET, "/process-step-log/" + log + "/debug-log", admin, null).toString()).contains("line 1");
        final String range = "dateFrom=" + OffsetDateTime.now(ZoneOffset.UTC).minusHours(1) + "&dateTill="
                + OffsetDateTime.now(ZoneOffset.UTC).plusHours(1);
        // The failures report over the same time window must include the exception message.
        assertThat(ok(HttpMethod.GET, "/process-step-log/failures?" + range, admin, null).toString()).contains("boom");

        // the step logs of a deleted process are kept without it, and still reported
        ok(HttpMethod.DELETE, "/process/" + processId, admin, null);
        final var failures = ok(HttpMethod.GET, "/process-step-log/failures?" + range, admin, null);
        // findParents collects every object that holds an exceptionMessage. The filter keeps the
        // one from this test and requires exactly one, with a null processId.
        assertThat(failures.findParents("exceptionMessage")).filteredOn(f -> f.get("exceptionMessage").asText().equals("boom"))
                .singleElement().satisfies(f -> assertThat(f.get("processId").isNull()).isTrue());
        // The event also survives deletion of its process, with its process reference set to null.
        assertThat(ok(HttpMethod.GET, "/event/" + eventId, admin, null).get("processId").isNull()).isTrue();
    }

    @Test
    void theHistoryKeepsChangesAndTheFileOfADeletedResource() {
        final var admin = adminToken();
        final String name = unique("logo");
        final long id = ok(HttpMethod.POST, "/static-resource", admin, Map.of("name", name, "roles", List.of(),
                "status", "ACTIVE", "type", "CSS")).get("id").asLong();
        // These exact bytes are uploaded and must come back unchanged from the history download
        // after the resource is deleted.
        final byte[] css = "h1 { color: blue; }".getBytes(StandardCharsets.UTF_8);
        uploadOk("/static-resource/" + id + "/upload", admin, "a.css", css);
        ok(HttpMethod.DELETE, "/static-resource/" + id, admin, null);

        final var histories = ok(HttpMethod.GET, "/history?resourceType=STATIC_RESOURCE&resourceId=" + id, admin, null).get("items");
        // Create, upload and delete each leave a history entry, and the upload is recorded as
        // EDIT.
        assertThat(histories.findValuesAsText("action")).contains("CREATE", "EDIT", "DELETE");
        // The deleted resource is looked up by its unique name, so exactly one deletion is
        // expected.
        final var deletions = ok(HttpMethod.GET, "/history/deletion?resourceType=STATIC_RESOURCE&resourceName=" + name, admin, null);
        assertThat(deletions.get("items")).hasSize(1);
        final long deleted = deletions.get("items").get(0).get("id").asLong();
        assertThat(ok(HttpMethod.GET, "/history/" + deleted, admin, null).toString()).contains(name);
        final var file = download("/history/" + deleted + "/download", admin);
        assertThat(file.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(file.getBody()).isEqualTo(css);
    }
}
