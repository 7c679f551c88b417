/*
 * Drives REST triggers with real HTTP calls. Each test registers a process and a trigger on a
 * unique URL and method, calls that URL, then checks the HTTP answer together with the event row
 * the call leaves behind. The answer wraps the process output under /data/body and the event id
 * under /data/eventId, which the tests use to query the event table. Path, query and body mapping,
 * concurrent calls, body validation, routing errors, inactive processes and secured triggers are
 * covered.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.RequestMethodType;
import at.lorrorix.flowy.processing.ProcessingIntegrationTest;

import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * A REST trigger call runs its process (RestTriggerManager -> event -> EventScheduler ->
 * EventPerformer -> StepsExecutor -> step executors) and answers with the process output.
 */
class RestTriggerTest extends ProcessingIntegrationTest {

    /**
     * Step 1 puts a generated id into $.generated, and step 2 copies the request body, the id path
     * parameter, the mode query parameter and that id into $.restResponse.body. The response
     * therefore mirrors what the trigger parsed from the call. Every test in this class uses this
     * process definition.
     */
    private static final String ECHO_STEPS = """
            {"scriptEngine":"JS","steps":[
              {"id":1,"name":"new id","type":"UUID","properties":{"targetObject":"$.generated"}},
              {"id":2,"name":"answer","type":"SET_VARIABLES","properties":{"set":{
                "$.restResponse.body.received":"$.restRequest.requestBody",
                "$.restResponse.body.orderId":"$.restRequest.pathParameters.id",
                "$.restResponse.body.mode":"$.restRequest.queryParameters.mode",
                "$.restResponse.body.generated":"$.generated"}}}
            ]}""";

    @Test
    void callRunsTheProcessAndAnswersWithItsOutput() throws Exception {
        final String base = "/" + unique("orders");
        final long processId = createProcess(unique("echo"), ActiveStatus.ACTIVE, 60000, ECHO_STEPS);
        // The {id} placeholder becomes restRequest.pathParameters.id; the final false leaves the
        // trigger unsecured, unlike the true used in the secured test.
        createRestTrigger(processId, base + "/{id}", RequestMethodType.POST, false);

        // In base/42?mode=fast, 42 fills the id path parameter and fast fills the mode query
        // parameter; both values reappear in the body as orderId and mode.
        final var response = call(HttpMethod.POST, base + "/42?mode=fast", """
                {"name":"Anna","qty":3}""", null);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        final var body = json(response).at("/data/body");
        assertThat(body.at("/received/name").asText()).isEqualTo("Anna");
        assertThat(body.at("/received/qty").asInt()).isEqualTo(3);
        assertThat(body.at("/orderId").asInt()).isEqualTo(42);
        assertThat(body.at("/mode").asText()).isEqualTo("fast");
        // 36 characters is the length of a UUID in its usual hyphenated text form (8-4-4-4-12).
        assertThat(body.at("/generated").asText()).hasSize(36);

        final long eventId = json(response).at("/data/eventId").asLong();
        assertThat(jdbc.queryForObject("select status from event where id = ?", String.class, eventId)).isEqualTo("SUCCESSFUL");
        // respond_sent marks on the event that an answer went back to the caller.
        assertThat(jdbc.queryForObject("select respond_sent from event where id = ?", Boolean.class, eventId)).isTrue();

        // A second call sends a content type that carries a charset parameter, to check the body
        // is still parsed as JSON when the media type is not exactly application/json.
        final var headers = new HttpHeaders();
        headers.setContentType(MediaType.parseMediaType("application/json;charset=UTF-8"));
        final var withCharset = rest.exchange(base + "/7", HttpMethod.POST, new HttpEntity<>("""
                {"name":"Bo"}""", headers), String.class);
        assertThat(json(withCharset).at("/data/body/received/name").asText()).isEqualTo("Bo");
    }

    @Test
    void twentyParallelCallsAllAnswerWithTheirOutput() throws Exception {
        final String base = "/" + unique("parallel");
        final long processId = createProcess(unique("parallel"), ActiveStatus.ACTIVE, 60000, ECHO_STEPS);
        createRestTrigger(processId, base + "/{id}", RequestMethodType.POST, false);

        // Twenty POSTs go to base/0 through base/19 at once. The loop matches answer n to URL n,
        // so each response must carry its own orderId and outputs mixed up between parallel runs
        // are caught.
        final var answers = postAtOnce(IntStream.range(0, 20).mapToObj(n -> base + "/" + n).toList(), "{}");

        for (int n = 0; n < answers.size(); n++) {
            final var answer = answers.get(n);
            // as(answer.body()) puts the response body into the failure message when the status is
            // not 200.
            assertThat(answer.statusCode()).as(answer.body()).isEqualTo(200);
            assertThat(objectMapper.readTree(answer.body()).at("/data/body/orderId").asInt()).isEqualTo(n);
        }
    }

    @Test
    void failedBodyValidationIsBadRequestAndRunsNothing() throws Exception {
        final String url = "/" + unique("validated");
        final long processId = createProcess(unique("validated"), ActiveStatus.ACTIVE, 60000, ECHO_STEPS);
        final long triggerId = createRestTrigger(processId, url, RequestMethodType.POST, false);
        // Two required fields are declared: name as STRING and qty as INTEGER.
        addBodyValidationRule(triggerId, """
                [{"name":"name","isRequired":true,"dataType":"STRING"},{"name":"qty","isRequired":true,"dataType":"INTEGER"}]""");

        // "three" is a string where INTEGER is required, so the error text in statusText has to
        // name qty.
        final var wrongType = call(HttpMethod.POST, url, """
                {"name":"Anna","qty":"three"}""", null);
        assertThat(wrongType.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(json(wrongType).at("/statusText").asText()).contains("qty");

        final var missing = call(HttpMethod.POST, url, """
                {"qty":3}""", null);
        assertThat(missing.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(json(missing).at("/statusText").asText()).contains("name");

        // No event exists for the process after both rejected calls, which shows validation runs
        // before any event is created. The last call confirms that valid input still passes.
        assertThat(jdbc.queryForObject("select count(*) from event where process_id = ?", Long.class, processId)).isZero();
        assertThat(call(HttpMethod.POST, url, """
                {"name":"Anna","qty":3}""", null).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void unknownUrlIsNotFoundAndWrongMethodNotAllowed() {
        final String url = "/" + unique("only-get");
        final long processId = createProcess(unique("only-get"), ActiveStatus.ACTIVE, 60000, ECHO_STEPS);
        createRestTrigger(processId, url, RequestMethodType.GET, false);

        // An unknown URL answers 404, while a known URL called with a method other than the
        // trigger's GET answers 405.
        assertThat(call(HttpMethod.GET, "/" + unique("nothing"), null, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(call(HttpMethod.DELETE, url, null, null).getStatusCode()).isEqualTo(HttpStatus.METHOD_NOT_ALLOWED);
        assertThat(call(HttpMethod.GET, url, null, null).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void inactiveProcessIsServiceUnavailable() throws Exception {
        final String url = "/" + unique("inactive");
        final long processId = createProcess(unique("inactive"), ActiveStatus.INACTIVE, 60000, ECHO_STEPS);
        createRestTrigger(processId, url, RequestMethodType.GET, false);

        // An inactive process still gets an event row, with status PROCESS_INACTIVE, so its id can
        // be read from the 503 answer.
        final var response = call(HttpMethod.GET, url, null, null);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.SERVICE_UNAVAILABLE);
        final long eventId = json(response).at("/data/eventId").asLong();
        assertThat(jdbc.queryForObject("select status from event where id = ?", String.class, eventId)).isEqualTo("PROCESS_INACTIVE");
    }

    @Test
    void securedTriggerNeedsLogin() throws Exception {
        final String url = "/" + unique("secured");
        final long processId = createProcess(unique("secured"), ActiveStatus.ACTIVE, 60000, ECHO_STEPS);
        createRestTrigger(processId, url, RequestMethodType.GET, true);
        final String email = unique("caller") + "@test.local";
        createUser(email, "secret", null);

        assertThat(call(HttpMethod.GET, url, null, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        // The same trigger answers 200 once a token from login is sent in the authorization
        // header.
        assertThat(call(HttpMethod.GET, url, null, authHeader(login(email, "secret"))).getStatusCode()).isEqualTo(HttpStatus.OK);
    }
}
