/*
 * Each test defines a process by its JSON step list, fires it through an unsecured GET trigger,
 * then inspects process_step_log and the event row for that run. runOverRest bundles the setup,
 * the call and the status check, and hands back the event id. stepLogs reads the per-step rows for
 * that event.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.RequestMethodType;
import at.lorrorix.flowy.processing.ProcessingIntegrationTest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The rules StepsExecutor and EventPerformer apply to a run: disabled steps, step errors (logged in
 * process_step_log, later steps still run, the event fails) and the process timeout.
 */
class StepsExecutorTest extends ProcessingIntegrationTest {

    /**
     * maxDurationInMSec becomes the process timeout. The HTTP status is asserted before the event
     * id is returned, so callers can go straight to the database checks.
     */
    private long runOverRest(final String steps, final int maxDurationInMSec, final HttpStatus expectedStatus) throws Exception {
        final String url = "/" + unique("steps");
        final long processId = createProcess(unique("steps"), ActiveStatus.ACTIVE, maxDurationInMSec, steps);
        createRestTrigger(processId, url, RequestMethodType.GET, false);
        final var response = call(HttpMethod.GET, url, null, null);
        assertThat(response.getStatusCode()).isEqualTo(expectedStatus);
        return json(response).at("/data/eventId").asLong();
    }

    private List<Map<String, Object>> stepLogs(final long eventId) {
        // Sorting by step_id lets tests compare the logged ids in step order with containsExactly.
        return jdbc.queryForList("select step_id, status, exception_name, exception_message, exception_stack_trace "
                + "from process_step_log where event_id = ? order by step_id", eventId);
    }

    @Test
    void disabledStepIsSkippedWithoutLog() throws Exception {
        final String url = "/" + unique("disabled");
        // Step 2 has enabled set to false, so only step 1 may write into the response body.
        final long processId = createProcess(unique("disabled"), ActiveStatus.ACTIVE, 60000, """
                {"steps":[
                  {"id":1,"name":"a","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.a":1}}},
                  {"id":2,"name":"b","type":"SET_VARIABLES","enabled":false,"properties":{"set":{"$.restResponse.body.b":2}}}
                ]}""");
        createRestTrigger(processId, url, RequestMethodType.GET, false);

        final var response = call(HttpMethod.GET, url, null, null);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        final var body = json(response).at("/data/body");
        assertThat(body.at("/a").asInt()).isEqualTo(1);
        assertThat(body.has("b")).isFalse();
        final var logs = stepLogs(json(response).at("/data/eventId").asLong());
        // The skipped step leaves no log row at all, so only step 1 appears.
        assertThat(logs).extracting(l -> l.get("step_id")).containsExactly(1);
        assertThat(logs.get(0).get("status")).isEqualTo("SUCCESSFUL");
    }

    @Test
    void stepErrorIsLoggedLaterStepsRunAndTheEventFails() throws Exception {
        // The GROOVY step's expression throws IllegalStateException('boom'). A run with a failed
        // step is expected to answer 500.
        final long eventId = runOverRest("""
                {"steps":[
                  {"id":1,"name":"broken","type":"GROOVY","properties":{"set":{"$.x":"throw new IllegalStateException('boom')"}}},
                  {"id":2,"name":"after","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.after":1}}}
                ]}""", 60000, HttpStatus.INTERNAL_SERVER_ERROR);

        final var logs = stepLogs(eventId);
        // Both steps are logged: step 2 still ran after step 1 failed.
        assertThat(logs).extracting(l -> l.get("step_id")).containsExactly(1, 2);
        assertThat(logs.get(0).get("status")).isEqualTo("FAILED");
        assertThat((String) logs.get(0).get("exception_message")).contains("boom");
        // The log keeps the exception's message and its stack trace, and the trace includes the
        // exception class name.
        assertThat((String) logs.get(0).get("exception_stack_trace")).contains("IllegalStateException");
        assertThat(logs.get(1).get("status")).isEqualTo("SUCCESSFUL");
        assertThat(jdbc.queryForObject("select status from event where id = ?", String.class, eventId)).isEqualTo("FAILED");
    }

    @Test
    void failedStepWithoutStepLogButWithCacheLogIsLoggedWithItsError() throws Exception {
        final String url = "/" + unique("cachelog");
        // This step turns off its own step log and turns on the cache log.
        final long processId = createProcess(unique("cachelog"), ActiveStatus.ACTIVE, 60000, """
                {"steps":[
                  {"id":1,"name":"broken","type":"GROOVY","enableStepLog":false,"enableCacheLog":true,
                   "properties":{"set":{"$.x":"throw new IllegalStateException('boom')"}}}
                ]}""");
        // The process-level cache flag is set directly in the table. The test expects the failure
        // to still reach process_step_log with its message.
        jdbc.update("update process set is_cache_step_logs_enabled = true where id = ?", processId);
        createRestTrigger(processId, url, RequestMethodType.GET, false);
        final var response = call(HttpMethod.GET, url, null, null);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);

        final var logs = stepLogs(json(response).at("/data/eventId").asLong());
        assertThat(logs).extracting(l -> l.get("status")).containsExactly("FAILED");
        assertThat((String) logs.get(0).get("exception_message")).contains("boom");
    }

    @Test
    void processOverItsMaxDurationEndsWithTimeout() throws Exception {
        // The first step sleeps 1500 ms against a 500 ms limit, so the run passes its deadline and
        // the call answers 408.
        final long eventId = runOverRest("""
                {"steps":[
                  {"id":1,"name":"slow","type":"GROOVY","properties":{"set":{"$.slept":"Thread.sleep(1500); return true"}}},
                  {"id":2,"name":"never","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.late":1}}}
                ]}""", 500, HttpStatus.REQUEST_TIMEOUT);

        // The event records the timeout as its status and also stores the exception name and stack
        // trace.
        final var event = jdbc.queryForMap("select status, exception_name, exception_stack_trace from event where id = ?", eventId);
        assertThat(event.get("status")).isEqualTo("TIMEOUT");
        assertThat(event.get("exception_name")).isEqualTo("TimeoutProcessException");
        assertThat((String) event.get("exception_stack_trace")).contains("TimeoutProcessException");
        // the step after the deadline never ran
        assertThat(stepLogs(eventId)).extracting(l -> l.get("step_id")).containsExactly(1);
    }
}
