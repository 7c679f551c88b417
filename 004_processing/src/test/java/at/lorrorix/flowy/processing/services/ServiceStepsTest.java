package at.lorrorix.flowy.processing.services;

import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.RequestMethodType;
import at.lorrorix.flowy.processing.ProcessingIntegrationTest;
import at.lorrorix.flowy.stubs.StubServer;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Base of the service step tests: the steps call the stand-ins of the stubs module (started by
 * ProcessingIntegrationTest, settings in processing-test.properties), with credentials written
 * the way admin writes them.
 */
abstract class ServiceStepsTest extends ProcessingIntegrationTest {

    protected static StubServer stubs() {
        return StubServer.shared();
    }

    /** An active credential with plain values; returns its name. */
    protected String credential(final ProcessCredentialType type, final String valuesJson) {
        final String name = unique(type.name().toLowerCase());
        jdbc.update("""
                insert into process_credential (name, status, type, values, created_on, modified_on)
                values (?, 'ACTIVE', ?, ?::jsonb, now(), now())""", name, type.name(), valuesJson);
        return name;
    }

    /** Runs steps that must fail (500) and returns the exception message of the failed step. */
    protected String runFailing(final String stepsJson) throws Exception {
        final String url = "/" + unique("service");
        final long processId = createProcess(unique("service"), ActiveStatus.ACTIVE, 60000, stepsJson);
        createRestTrigger(processId, url, RequestMethodType.POST, false);
        final var response = call(HttpMethod.POST, url, "{}", null);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        return jdbc.queryForObject("select exception_message from process_step_log where event_id = ? and status = 'FAILED'",
                String.class, json(response).at("/data/eventId").asLong());
    }
}
