/*
 * Starts the processing application through the shared integration base and checks that its
 * actuator health endpoint answers 200 with status UP.
 */
package at.lorrorix.flowy.processing;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;

import static org.assertj.core.api.Assertions.assertThat;

class ProcessingApplicationTest extends ProcessingIntegrationTest {

    @Test
    void startedServiceReportsHealthUp() throws Exception {
        final var response = rest.getForEntity("/actuator/health", String.class);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(json(response).at("/status").asText()).isEqualTo("UP");
    }
}
