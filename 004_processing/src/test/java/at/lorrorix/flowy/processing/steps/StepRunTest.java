package at.lorrorix.flowy.processing.steps;

import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.RequestMethodType;
import at.lorrorix.flowy.processing.ProcessingIntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.http.HttpMethod;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Runs a process made of the given steps through a REST trigger (POST with the given JSON body) and
 * returns the process's response body; a failing step fails the test with its logged error.
 */
abstract class StepRunTest extends ProcessingIntegrationTest {

    protected JsonNode run(final String stepsJson, final String requestBody) throws Exception {
        final String url = "/" + unique("step-run");
        final long processId = createProcess(unique("step-run"), ActiveStatus.ACTIVE, 60000, stepsJson);
        createRestTrigger(processId, url, RequestMethodType.POST, false);
        final var response = call(HttpMethod.POST, url, requestBody == null ? "{}" : requestBody, null);
        final long eventId = json(response).at("/data/eventId").asLong();
        assertThat(jdbc.queryForList("select step_id, exception_name, exception_message, left(exception_stack_trace, 1500) from process_step_log "
                + "where event_id = ? and status <> 'SUCCESSFUL'", eventId)).isEmpty();
        assertThat(response.getStatusCode().value()).isEqualTo(200);
        return json(response).at("/data/body");
    }
}
