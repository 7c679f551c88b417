/*
 * Test helpers that reach the admin API through the shared TestRestTemplate. upload sends a
 * one-file multipart form with the auth header. uploadOk adds the 200 check and unwraps data from
 * the JSON envelope. download returns raw bytes. createProcess posts a small process and returns
 * the new id.
 */
package at.lorrorix.flowy.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Helpers of the resource job tests (same service context as every admin test): file uploads,
 * downloads and a minimal process.
 */
abstract class AdminJobsTest extends AdminIntegrationTest {

    /** POSTs the bytes as the multipart form field "file" and returns the answer. */
    protected ResponseEntity<JsonNode> upload(final String path, final String token, final String filename, final byte[] content) {
        final var headers = new HttpHeaders();
        // Only the multipart type is set here; the form converter adds the boundary when it writes
        // the body.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set("X-Auth-Token", token);
        final var body = new LinkedMultiValueMap<String, Object>();
        // The anonymous subclass supplies a filename, so the part is sent as a file with that name
        // in its Content-Disposition. A plain ByteArrayResource has no filename.
        body.add("file", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return filename;
            }
        });
        return rest.exchange(path, HttpMethod.POST, new HttpEntity<>(body, headers), JsonNode.class);
    }

    protected JsonNode uploadOk(final String path, final String token, final String filename, final byte[] content) {
        final var response = upload(path, token, filename, content);
        assertThat(response.getStatusCode()).as("upload %s: %s", path, response.getBody()).isEqualTo(HttpStatus.OK);
        return response.getBody().get("data");
    }

    /**
     * Asks for byte[] instead of JsonNode, so a file answer arrives unparsed and the caller checks
     * status and headers itself. Unlike uploadOk, this method makes no assertion.
     */
    protected ResponseEntity<byte[]> download(final String path, final String token) {
        final var headers = new HttpHeaders();
        headers.set("X-Auth-Token", token);
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), byte[].class);
    }

    /** An active process with one LOG step; returns its id. */
    protected long createProcess(final String token, final String name, final Long inputRuleId) {
        // A HashMap copy of the Map.of literal, because Map.of is immutable and a key may be added
        // below.
        final var body = new java.util.HashMap<String, Object>(Map.of("name", name, "status", "ACTIVE", "roles", List.of(),
                "overallSimultaneousExecutions", 1, "simultaneousExecutionsPerInstance", 1, "maxProcessingDurationInMSec", 60_000,
                "steps", Map.of("steps", List.of(Map.of("id", 1, "name", "log", "type", "LOG", "properties", Map.of("message", "hi"))))));
        // The rule id is added only when given, since Map.of refuses null values. Leaving the key
        // out sends the process without an input validation rule.
        if (inputRuleId != null) {
            body.put("inputValidationRuleId", inputRuleId);
        }
        // ok has already asserted 200, so the id can be read straight from the returned process.
        return ok(HttpMethod.POST, "/process", token, body).get("id").asLong();
    }
}
