package at.lorrorix.flowy.processing.steps;

import at.lorrorix.flowy.processing.ProcessingIntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Runs a process made of the given steps through a REST trigger (POST with the given JSON body) and
 * returns the process's response body; a failing step fails the test with its logged error.
 */
abstract class StepRunTest extends ProcessingIntegrationTest {

    @Override
    protected JsonNode run(final String stepsJson, final String requestBody) throws Exception {
        final JsonNode answer = runAnswer(stepsJson, requestBody);
        assertThat(jdbc.queryForList("select step_id, exception_name, exception_message, left(exception_stack_trace, 1500) from process_step_log "
                + "where event_id = ? and status <> 'SUCCESSFUL'", answer.at("/eventId").asLong())).isEmpty();
        return answer.at("/body");
    }
}
