/*
 * Runs the control-flow steps inside processes and checks their effects through the response body,
 * the event table and the process_step_log table. Most tests build and call a process with the
 * inherited run helper. The try/catch test uses the local post helper instead, because it must
 * also see a failing HTTP status and the event id. Child processes for EXECUTE_PROCESS and TIMER
 * are created first and referenced by their unique names. The ASYNC child is polled in the
 * database until its event succeeds.
 */
package at.lorrorix.flowy.processing.steps;

import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.RequestMethodType;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The flow steps (FOREACH, SWITCH, IF, WHILE, DO_WHILE, UNTIL, DO_UNTIL, TRY_CATCH, EXECUTE_PROCESS,
 * TIMER) run in a process behind a REST trigger; conditions are JavaScript with cache paths.
 */
class FlowStepsTest extends StepTestSupport {

    @Test
    void loopsAndBranchesRunTheirNestedSteps() throws Exception {
        // Starting from i=0, j=0, k=10 and m=5: WHILE runs while i<4, taking i from 0 to 4.
        // DO_WHILE runs once before testing j<0, so j becomes 1. UNTIL decrements k through 9 and
        // 8 to 7. DO_UNTIL runs once although m>=0 already holds, so m becomes 6. In SWITCH both
        // "$.i == 4" and "true" match, but only the earlier case sets "second".
        final var body = run("""
                {"scriptEngine":"JS","steps":[
                  {"id":1,"name":"init","type":"SET_VARIABLES","properties":{"set":{"$.i":0,"$.j":0,"$.k":10,"$.m":5}}},
                  {"id":2,"name":"foreach","type":"FOREACH","properties":{"query":"$.restRequest.requestBody.items","recordName":"$.item","steps":[
                    {"id":3,"name":"count","type":"COUNTER","properties":{"action":"INCREMENT","targetObject":"$.restResponse.body.foreachCount"}},
                    {"id":4,"name":"last","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.lastItem":"$.item"}}}]}},
                  {"id":5,"name":"if true","type":"IF","properties":{"query":"$.restResponse.body.foreachCount == 3","steps":[
                    {"id":6,"name":"taken","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.ifTaken":true}}}]}},
                  {"id":7,"name":"if false","type":"IF","properties":{"query":"$.restResponse.body.foreachCount > 3","steps":[
                    {"id":8,"name":"not taken","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.ifWrong":true}}}]}},
                  {"id":9,"name":"while","type":"WHILE","properties":{"query":"$.i < 4","steps":[
                    {"id":10,"name":"i++","type":"COUNTER","properties":{"action":"INCREMENT","targetObject":"$.i"}}]}},
                  {"id":11,"name":"do while","type":"DO_WHILE","properties":{"query":"$.j < 0","steps":[
                    {"id":12,"name":"j++","type":"COUNTER","properties":{"action":"INCREMENT","targetObject":"$.j"}}]}},
                  {"id":13,"name":"until","type":"UNTIL","properties":{"query":"$.k <= 7","steps":[
                    {"id":14,"name":"k--","type":"COUNTER","properties":{"action":"DECREMENT","targetObject":"$.k"}}]}},
                  {"id":15,"name":"do until","type":"DO_UNTIL","properties":{"query":"$.m >= 0","steps":[
                    {"id":16,"name":"m++","type":"COUNTER","properties":{"action":"INCREMENT","targetObject":"$.m"}}]}},
                  {"id":17,"name":"switch","type":"SWITCH","properties":{"conditions":[
                    {"query":"$.i == 99","steps":[{"id":18,"name":"s1","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.switch":"first"}}}]},
                    {"query":"$.i == 4","steps":[{"id":19,"name":"s2","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.switch":"second"}}}]},
                    {"query":"true","steps":[{"id":20,"name":"s3","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.switch":"third"}}}]}]}},
                  {"id":21,"name":"answer","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.i":"$.i","$.restResponse.body.j":"$.j",
                    "$.restResponse.body.k":"$.k","$.restResponse.body.m":"$.m"}}}
                ]}""", """
                {"items":["a","b","c"]}""");

        // FOREACH ran COUNTER once per item on a value that did not exist before, so three items
        // give 3. lastItem holds the final item "c".
        assertThat(body.at("/foreachCount").asInt()).isEqualTo(3);
        assertThat(body.at("/lastItem").asText()).isEqualTo("c");
        assertThat(body.at("/ifTaken").asBoolean()).isTrue();
        // A false IF leaves its nested target unset, so the key is absent rather than false.
        assertThat(body.has("ifWrong")).isFalse();
        // WHILE stops at 4; DO_WHILE and DO_UNTIL run their body once although the condition
        // ends them at once; UNTIL counts 10 down to 7; SWITCH takes only the first match.
        assertThat(body.at("/i").asInt()).isEqualTo(4);
        assertThat(body.at("/j").asInt()).isEqualTo(1);
        assertThat(body.at("/k").asInt()).isEqualTo(7);
        assertThat(body.at("/m").asInt()).isEqualTo(6);
        assertThat(body.at("/switch").asText()).isEqualTo("second");
    }

    @Test
    void tryCatchRunsTheMatchingCatchAndFinallyAndAnUncaughtErrorFailsTheEvent() throws Exception {
        // Step 3 calls a child process that does not exist, so it throws before step 4 runs. The
        // %s supplies the exception name that the catch block lists, letting one template test
        // both a match and a mismatch.
        final String tryCatch = """
                {"scriptEngine":"JS","steps":[
                  {"id":1,"name":"try","type":"TRY_CATCH","properties":{"exceptionMessage":"$.restResponse.body.message",
                    "try":{"name":"try","steps":[
                      {"id":2,"name":"before","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.before":true}}},
                      {"id":3,"name":"boom","type":"EXECUTE_PROCESS","properties":{"processName":"no-such-process","action":"INLINE"}},
                      {"id":4,"name":"after","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.after":true}}}]},
                    "catch":[{"name":"catch","exceptions":["%s"],"steps":[
                      {"id":5,"name":"caught","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.caught":true}}}]}],
                    "finally":{"name":"finally","steps":[
                      {"id":6,"name":"finally","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.finally":true}}}]}}}
                ]}""";

        // ChildProcessNotFoundException is the exception the missing child raises, so this run's
        // catch matches.
        final var caught = post(tryCatch.formatted("ChildProcessNotFoundException"));
        final var body = json(caught).at("/data/body");
        // The event id from the response lets the step log rows of this run be found.
        final long caughtEventId = json(caught).at("/data/eventId").asLong();

        // A caught error leaves the event SUCCESSFUL and its step logged as CAUGHT.
        assertThat(caught.getStatusCode().value()).isEqualTo(200);
        assertThat(jdbc.queryForObject("select status from process_step_log where event_id = ? and step_id = 3",
                String.class, caughtEventId)).isEqualTo("CAUGHT");
        assertThat(body.at("/before").asBoolean()).isTrue();
        assertThat(body.has("after")).isFalse();
        assertThat(body.at("/caught").asBoolean()).isTrue();
        assertThat(body.at("/finally").asBoolean()).isTrue();
        // exceptionMessage copied the thrown exception's message into the response body at the
        // given path.
        assertThat(body.at("/message").asText()).isEqualTo("Child process [no-such-process] was not found");

        // A catch for another exception does not catch: the event fails (500) and the step log
        // keeps the error, while finally still runs.
        final var response = post(tryCatch.formatted("ValidationException"));
        // The failing response still carries the event id, which links the event and step-log rows
        // checked below.
        final long eventId = json(response).at("/data/eventId").asLong();

        assertThat(response.getStatusCode().value()).isEqualTo(500);
        assertThat(jdbc.queryForObject("select status from event where id = ?", String.class, eventId)).isEqualTo("FAILED");
        // The step log records which exception the failing step threw, even though no catch
        // matched it.
        assertThat(jdbc.queryForObject("select exception_name from process_step_log where event_id = ? and step_id = 3",
                String.class, eventId)).isEqualTo("ChildProcessNotFoundException");
        // Step 6 is the finally step, and SUCCESSFUL shows it ran although the event failed.
        assertThat(jdbc.queryForObject("select status from process_step_log where event_id = ? and step_id = 6",
                String.class, eventId)).isEqualTo("SUCCESSFUL");
    }

    @Test
    void executeProcessRunsTheChildInlineSyncAndAsync() throws Exception {
        // The child copies its input $.x into result.got, sets result.from and increments
        // result.count, so each call leaves a known result object.
        final String child = unique("child");
        createProcess(child, ActiveStatus.ACTIVE, 60000, """
                {"steps":[
                  {"id":1,"name":"echo","type":"SET_VARIABLES","properties":{"set":{"$.result.got":"$.x","$.result.from":"child"}}},
                  {"id":2,"name":"count","type":"COUNTER","properties":{"action":"INCREMENT","targetObject":"$.result.count"}}
                ]}""");

        // INLINE feeds the request value in as $.x and maps the child's $.result into the
        // response. SYNC passes a literal with the same mapping, and ASYNC passes a literal
        // without any output mapping. Each call writes the child's event id to its
        // childEventIdPath.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"inline","type":"EXECUTE_PROCESS","properties":{"processName":"%1$s","action":"INLINE",
                    "input":{"$.x":"$.restRequest.requestBody.value"},"output":{"$.restResponse.body.inline":"$.result"},
                    "childEventIdPath":"$.restResponse.body.inlineId"}},
                  {"id":2,"name":"sync","type":"EXECUTE_PROCESS","properties":{"processName":"%1$s","action":"SYNC",
                    "input":{"$.x":"sync value"},"output":{"$.restResponse.body.sync":"$.result"},
                    "childEventIdPath":"$.restResponse.body.syncId"}},
                  {"id":3,"name":"async","type":"EXECUTE_PROCESS","properties":{"processName":"%1$s","action":"ASYNC",
                    "input":{"$.x":"async value"},"childEventIdPath":"$.restResponse.body.asyncId"}}
                ]}""".formatted(child), """
                {"value":"inline value"}""");

        assertThat(body.at("/inline/got").asText()).isEqualTo("inline value");
        assertThat(body.at("/inline/count").asInt()).isEqualTo(1);
        assertThat(body.at("/sync/got").asText()).isEqualTo("sync value");
        assertThat(body.at("/sync/from").asText()).isEqualTo("child");
        // Each mode records its child event with its own type, PROCESS_INLINE or PROCESS_SYNC.
        assertThat(jdbc.queryForObject("select type from event where id = ?", String.class, body.at("/inlineId").asLong()))
                .isEqualTo("PROCESS_INLINE");
        assertThat(jdbc.queryForObject("select type from event where id = ?", String.class, body.at("/syncId").asLong()))
                .isEqualTo("PROCESS_SYNC");

        // The parent does not wait for the ASYNC child; the scheduler runs it afterwards.
        final long asyncId = body.at("/asyncId").asLong();
        // Polls every 200 ms for up to 30 seconds. Status starts null, so the loop runs at least
        // once, and the assertion below fails if the deadline passes first.
        final Instant deadline = Instant.now().plus(Duration.ofSeconds(30));
        String status = null;
        while (Instant.now().isBefore(deadline) && !"SUCCESSFUL".equals(status)) {
            Thread.sleep(200);
            status = jdbc.queryForObject("select status from event where id = ?", String.class, asyncId);
        }
        assertThat(status).isEqualTo("SUCCESSFUL");
        // ->> extracts the result field of the JSON output column as text. That text holds the
        // input the child copied into result.got.
        assertThat(jdbc.queryForObject("select output ->> 'result' from event where id = ?", String.class, asyncId))
                .contains("async value");
    }

    @Test
    void timerMeasuresTheTimeBetweenStartAndEnd() throws Exception {
        // START stores a time at $.started, and a SYNC child run lets time pass. END then reads
        // $.started and writes the difference. The request is sent without a body.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"start","type":"TIMER","properties":{"action":"START","targetObject":"$.started"}},
                  {"id":2,"name":"wait","type":"EXECUTE_PROCESS","properties":{"processName":"%s","action":"SYNC"}},
                  {"id":3,"name":"end","type":"TIMER","properties":{"action":"END","targetObject":"$.restResponse.body.elapsed",
                    "fields":{"startTime":"$.started"}}}
                ]}""".formatted(createdChildName()), null);

        // A SYNC child is polled with a delay, so some milliseconds always pass.
        assertThat(body.at("/elapsed").isIntegralNumber()).isTrue();
        // Elapsed must be a whole number above zero and below 60000.
        assertThat(body.at("/elapsed").asLong()).isPositive().isLessThan(60000);
    }

    /**
     * Builds a process from the given steps behind a fresh POST trigger and calls it with an empty
     * JSON object. It returns the raw response so tests can read non-200 statuses. The URL and the
     * process name come from separate unique calls.
     */
    private ResponseEntity<String> post(final String stepsJson) {
        final String url = "/" + unique("flow");
        final long processId = createProcess(unique("flow"), ActiveStatus.ACTIVE, 60000, stepsJson);
        createRestTrigger(processId, url, RequestMethodType.POST, false);
        return call(HttpMethod.POST, url, "{}", null);
    }

    /**
     * Creates an active child whose only step writes a UUID to $.id and returns its name, giving
     * TIMER a SYNC call to wait on.
     */
    private String createdChildName() {
        final String name = unique("timer-child");
        createProcess(name, ActiveStatus.ACTIVE, 60000, """
                {"steps":[{"id":1,"name":"noop","type":"UUID","properties":{"targetObject":"$.id"}}]}""");
        return name;
    }
}
