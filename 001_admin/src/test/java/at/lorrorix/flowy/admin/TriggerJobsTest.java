/*
 * Tests the four trigger kinds (REST, cron, messaging and event handler) against a running admin,
 * each on a fresh process built by process. REST triggers are also checked in the Hazelcast map
 * "trigger-rest-cache", keyed by trigger id, and through check, which asks whether a method and
 * URL pair is already taken. Cron execution is checked by reading the event row over JDBC. Request
 * bodies that are changed between calls are mutable HashMap copies, because Map.of maps are
 * immutable.
 */
package at.lorrorix.flowy.admin;

import static org.assertj.core.api.Assertions.assertThat;

import at.lorrorix.flowy.core.cache.models.TriggerRestCache;

import com.fasterxml.jackson.databind.JsonNode;
import com.hazelcast.core.HazelcastInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * Triggers as a user manages them: REST (URL check, shared cache processing reads), cron (execute
 * now), messaging (services, credential link) and event handler.
 */
class TriggerJobsTest extends AdminIntegrationTest {

    @Autowired
    private HazelcastInstance hazelcast;

    /**
     * Builds an ACTIVE process with a single LOG step and limits of one execution overall and per
     * instance, and returns its id; the unique name keeps tests from colliding.
     */
    private long process(final String token) {
        return ok(HttpMethod.POST, "/process", token, Map.of("name", unique("process"), "status", "ACTIVE", "roles", List.of(),
                "overallSimultaneousExecutions", 1, "simultaneousExecutionsPerInstance", 1, "maxProcessingDurationInMSec", 60_000,
                "steps", Map.of("steps", List.of(Map.of("id", 1, "name", "log", "type", "LOG", "properties", Map.of("message", "hi"))))))
                .get("id").asLong();
    }

    /**
     * The method and url are put into the query string as they are, without URL encoding.
     */
    private JsonNode check(final String token, final String method, final String url) {
        return ok(HttpMethod.GET, "/trigger-rest/check?method=" + method + "&url=" + url, token, null);
    }

    @Test
    void restTriggerIsCreatedCheckedUpdatedAndDeleted() {
        final var admin = adminToken();
        final long processId = process(admin);
        final var rule = ok(HttpMethod.POST, "/validation-rule", admin, Map.of("name", unique("rule"), "roles", List.of(),
                "fields", List.of(Map.of("name", "qty", "isRequired", true, "dataType", "INTEGER"))));
        final String url = "/" + unique("orders");
        // Copied into a HashMap so that the update part of the test can change method and
        // validationRules in place.
        final var body = new HashMap<String, Object>(Map.of("name", unique("rest"), "processId", processId, "status", "ACTIVE",
                "roles", List.of(), "url", url, "method", "POST", "maxRequestSize", 10_000,
                "validationRules", List.of(Map.of("validationRuleId", rule.get("id").asLong(), "type", "BODY"))));
        final var created = ok(HttpMethod.POST, "/trigger-rest", admin, body);
        final long id = created.get("id").asLong();
        // The response resolves each linked validation rule id to its rule name.
        assertThat(created.get("validationRules").findValuesAsText("validationRuleName")).containsExactly(rule.get("name").asText());
        // The cache is keyed by the trigger id, and the entry exists right after the create call
        // returns.
        assertThat(((TriggerRestCache) hazelcast.getMap("trigger-rest-cache").get(id)).getUrl()).isEqualTo(url);

        // A URL is taken per method: POST finds the new trigger and reports its id, while GET on
        // the same URL is free.
        final var taken = check(admin, "POST", url);
        assertThat(taken.get("isExist").asBoolean()).isTrue();
        assertThat(taken.get("triggerId").asLong()).isEqualTo(id);
        assertThat(check(admin, "GET", url).get("isExist").asBoolean()).isFalse();

        // Same URL and method under another name: the create is refused with 400, so the pair must
        // be unique across triggers.
        final var twin = new HashMap<>(body);
        twin.put("name", unique("twin"));
        assertThat(call(HttpMethod.POST, "/trigger-rest", admin, twin).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // A URL without a leading slash is rejected, and the error data lists "url" among the
        // failing fields.
        twin.put("url", "no-slash");
        assertThat(call(HttpMethod.POST, "/trigger-rest", admin, twin).getBody().get("data").findValuesAsText("field"))
                .contains("url");

        // The update switches to PUT and drops all validation rules, after which check must find
        // the trigger under PUT.
        body.put("method", "PUT");
        body.put("validationRules", List.of());
        final var updated = ok(HttpMethod.PUT, "/trigger-rest/" + id, admin, body);
        assertThat(updated.get("method").asText()).isEqualTo("PUT");
        assertThat(updated.get("validationRules")).isEmpty();
        assertThat(check(admin, "PUT", url).get("triggerId").asLong()).isEqualTo(id);
        // The list filter is given the URL without its leading slash (substring(1)) and still
        // returns exactly this trigger.
        assertThat(ok(HttpMethod.GET, "/trigger-rest?url=" + url.substring(1), admin, null).get("items").findValuesAsText("name"))
                .containsExactly(body.get("name").toString());

        // Deletion must clear the row (404 on GET), the URL check and the cache entry.
        ok(HttpMethod.DELETE, "/trigger-rest/" + id, admin, null);
        assertThat(call(HttpMethod.GET, "/trigger-rest/" + id, admin, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(check(admin, "PUT", url).get("isExist").asBoolean()).isFalse();
        assertThat(hazelcast.getMap("trigger-rest-cache").containsKey(id)).isFalse();
    }

    @Test
    void aTriggerCreatorNeedsUseOnTheProcess() {
        final var admin = adminToken();
        final long processId = process(admin);
        // A user with only the TRIGGER_CREATOR role cannot create a trigger on the admin's process
        // (403) until the process grants that role the USE permission.
        final String email = unique("creator") + "@test.local";
        createUser(email, "pw-creator-1", "TRIGGER_CREATOR");
        final var creator = loginToken(email, "pw-creator-1");
        final var body = Map.of("name", unique("cron"), "processId", processId, "status", "INACTIVE", "roles", List.of(),
                "triggerCondition", "0 0 3 * * *");
        assertThat(call(HttpMethod.POST, "/trigger-cron", creator, body).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);

        ok(HttpMethod.PUT, "/process/" + processId + "/roles", admin, Map.of("roles",
                List.of(Map.of("roleId", roleId("TRIGGER_CREATOR"), "permissionType", "USE"))));
        ok(HttpMethod.POST, "/trigger-cron", creator, body);
    }

    @Test
    void cronTriggerIsExecutedNow() {
        final var admin = adminToken();
        final long processId = process(admin);
        final var body = new HashMap<String, Object>(Map.of("name", unique("cron"), "processId", processId, "status", "ACTIVE",
                "roles", List.of(), "triggerCondition", "0 0 3 * * *"));
        final long id = ok(HttpMethod.POST, "/trigger-cron", admin, body).get("id").asLong();
        // Changed to 04:30:00 daily; the update response has to return the new expression.
        body.put("triggerCondition", "0 30 4 * * *");
        assertThat(ok(HttpMethod.PUT, "/trigger-cron/" + id, admin, body).get("triggerCondition").asText()).isEqualTo("0 30 4 * * *");

        // Executing via GET returns the id of a new event; the row must link the trigger and
        // process and have type CRON and status NEW.
        final long eventId = ok(HttpMethod.GET, "/trigger-cron/" + id + "/execute", admin, null).get("eventId").asLong();
        final var event = jdbc.queryForMap("select trigger_id, process_id, type, status from event where id = ?", eventId);
        assertThat(event).containsEntry("trigger_id", id).containsEntry("process_id", processId)
                .containsEntry("type", "CRON").containsEntry("status", "NEW");

        // An unknown trigger id gives 404 rather than an error.
        assertThat(call(HttpMethod.GET, "/trigger-cron/999999/execute", admin, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        ok(HttpMethod.DELETE, "/trigger-cron/" + id, admin, null);
    }

    @Test
    void messagingTriggerUsesACredentialOfAListedService() {
        final var admin = adminToken();
        // Only checks that the four service names appear somewhere in the serialized response.
        assertThat(ok(HttpMethod.GET, "/trigger-messaging/services", admin, null).toString())
                .contains("KAFKA", "JMS", "RABBITMQ", "MQTT");
        final long processId = process(admin);
        final var credential = ok(HttpMethod.POST, "/process-credential/rabbitmq", admin, Map.of("name", unique("rabbit"),
                "status", "ACTIVE", "roles", List.of(), "values", Map.of("host", "127.0.0.1", "port", 5672, "routingKey", "orders")));
        final long credentialId = credential.get("id").asLong();
        final var body = new HashMap<String, Object>(Map.of("name", unique("messaging"), "processId", processId, "status", "ACTIVE",
                "roles", List.of(), "service", "RABBITMQ", "credentialId", credentialId));
        final long id = ok(HttpMethod.POST, "/trigger-messaging", admin, body).get("id").asLong();
        body.put("status", "INACTIVE");
        final var updated = ok(HttpMethod.PUT, "/trigger-messaging/" + id, admin, body);
        assertThat(updated.get("credentialName").asText()).isEqualTo(credential.get("name").asText());
        assertThat(updated.get("status").asText()).isEqualTo("INACTIVE");

        // A credential id that does not exist makes the update fail with 404.
        body.put("credentialId", 999_999);
        assertThat(call(HttpMethod.PUT, "/trigger-messaging/" + id, admin, body).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);

        // Deleting a credential that a trigger still uses is refused with 400, and the error lists
        // that trigger's id under usages; force=true deletes it anyway and leaves the trigger with
        // a null credentialName.
        final var refused = call(HttpMethod.DELETE, "/process-credential/" + credentialId, admin, null);
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(refused.getBody().get("data").get("usages").findValuesAsText("resourceId")).containsExactly(String.valueOf(id));
        ok(HttpMethod.DELETE, "/process-credential/" + credentialId + "?force=true", admin, null);
        assertThat(ok(HttpMethod.GET, "/trigger-messaging/" + id, admin, null).get("credentialName").isNull()).isTrue();
        ok(HttpMethod.DELETE, "/trigger-messaging/" + id, admin, null);
    }

    @Test
    void eventHandlerTriggerListensToOtherProcesses() {
        final var admin = adminToken();
        final long handler = process(admin);
        final long watched = process(admin);
        final var body = new HashMap<String, Object>(Map.of("name", unique("handler"), "processId", handler, "status", "ACTIVE",
                "roles", List.of(), "listenType", "ALL", "listenStatus", "FAILED", "listenProcessIds", List.of(watched)));
        final long id = ok(HttpMethod.POST, "/trigger-event-handler", admin, body).get("id").asLong();

        // A handler process listening to itself is rejected with 400; the list is then reset to
        // the watched process only.
        body.put("listenProcessIds", List.of(watched, handler));
        assertThat(call(HttpMethod.PUT, "/trigger-event-handler/" + id, admin, body).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        body.put("listenProcessIds", List.of(watched));
        body.put("listenType", "CRON");
        assertThat(ok(HttpMethod.PUT, "/trigger-event-handler/" + id, admin, body).get("listenType").asText()).isEqualTo("CRON");
        assertThat(ok(HttpMethod.GET, "/trigger-event-handler/" + id, admin, null).get("listenProcessIds").get(0).asLong())
                .isEqualTo(watched);

        ok(HttpMethod.DELETE, "/trigger-event-handler/" + id, admin, null);
        assertThat(call(HttpMethod.GET, "/trigger-event-handler/" + id, admin, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }
}
