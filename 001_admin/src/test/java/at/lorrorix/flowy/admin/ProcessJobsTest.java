/*
 * Covers process creation, role validation, unknown paths, usage-guarded deletion and the trigger
 * listing of a process. A process created with a rule id echoes the rule's name. A cron trigger on
 * it makes a plain delete fail with a usage list, while a forced delete removes the process and
 * clears the trigger's process_id. The second test checks which triggers are listed for a process:
 * its own crons and the processes that call it by name.
 */
package at.lorrorix.flowy.admin;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * Processes CRUD: validation rules are given by id and stored by name; a delete lists the triggers
 * that run the process and, when forced, leaves them without a process.
 */
class ProcessJobsTest extends AdminIntegrationTest {

    @Test
    void aProcessIsCreatedLinkedToRulesAndDeletedFromItsTrigger() {
        final var admin = adminToken();
        final var rule = ok(HttpMethod.POST, "/validation-rule", admin, Map.of("name", unique("rule"), "roles", List.of(),
                "fields", List.of(Map.of("name", "amount", "isRequired", true, "dataType", "INTEGER"))));
        final String name = unique("process");
        // Steps sit under a nested "steps" key: one LOG step with a message property.
        final var process = ok(HttpMethod.POST, "/process", admin, Map.of("name", name, "status", "ACTIVE", "roles", List.of(),
                "overallSimultaneousExecutions", 1, "simultaneousExecutionsPerInstance", 1, "maxProcessingDurationInMSec", 60_000,
                "inputValidationRuleId", rule.get("id").asLong(),
                "steps", Map.of("steps", List.of(Map.of("id", 1, "name", "log", "type", "LOG", "properties", Map.of("message", "hi"))))));
        final long id = process.get("id").asLong();
        assertThat(process.get("inputValidationRuleName").asText()).isEqualTo(rule.get("name").asText());

        // The trigger is INACTIVE; its only role in the test is to be a usage of the process.
        final var trigger = ok(HttpMethod.POST, "/trigger-cron", admin, Map.of("name", unique("cron"), "processId", id,
                "status", "INACTIVE", "triggerCondition", "0 0 * * * *", "roles", List.of()));

        // A role entry without roleId is rejected with 400, and the error body names the missing
        // field.
        final var noRoleId = call(HttpMethod.PUT, "/process/" + id + "/roles", admin,
                Map.of("roles", List.of(Collections.singletonMap("permissionType", "USE"))));
        assertThat(noRoleId.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(noRoleId.getBody().toString()).contains("roleId");
        // unknown paths, also below a known one
        assertThat(call(HttpMethod.DELETE, "/process/", admin, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(call(HttpMethod.GET, "/trigger-mcp", admin, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);

        final var refused = call(HttpMethod.DELETE, "/process/" + id, admin, null);
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // A plain delete is refused, listing the cron trigger as the only usage.
        assertThat(refused.getBody().get("data").get("usages").findValuesAsText("resourceType")).containsExactly("TRIGGER_CRON");

        ok(HttpMethod.DELETE, "/process/" + id + "?force=true", admin, null);
        assertThat(call(HttpMethod.GET, "/process/" + id, admin, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // The forced delete keeps the trigger but sets its process_id to null.
        assertThat(jdbc.queryForObject("select process_id from trigger_cron where id = ?", Long.class,
                trigger.get("id").asLong())).isNull();
    }

    @Test
    void aCallingProcessIsListedOnceAmongTheProcessTriggers() {
        final var admin = adminToken();
        final String name = unique("called");
        final long id = ok(HttpMethod.POST, "/process", admin, Map.of("name", name, "status", "ACTIVE", "roles", List.of(),
                "overallSimultaneousExecutions", 1, "simultaneousExecutionsPerInstance", 1, "maxProcessingDurationInMSec", 60_000,
                "steps", Map.of("steps", List.of(Map.of("id", 1, "name", "log", "type", "LOG", "properties", Map.of("message", "hi"))))))
                .get("id").asLong();
        // The caller starts the first process by name through an EXECUTE_PROCESS step.
        final long caller = ok(HttpMethod.POST, "/process", admin, Map.of("name", unique("caller"), "status", "ACTIVE", "roles", List.of(),
                "overallSimultaneousExecutions", 1, "simultaneousExecutionsPerInstance", 1, "maxProcessingDurationInMSec", 60_000,
                "steps", Map.of("steps", List.of(Map.of("id", 1, "name", "call", "type", "EXECUTE_PROCESS",
                        "properties", Map.of("processName", name)))))).get("id").asLong();
        // One cron trigger runs the called process and two run the caller.
        for (final long processId : List.of(id, caller, caller)) {
            ok(HttpMethod.POST, "/trigger-cron", admin, Map.of("name", unique("cron"), "processId", processId,
                    "status", "INACTIVE", "triggerCondition", "0 0 * * * *", "roles", List.of()));
        }

        final var triggers = ok(HttpMethod.GET, "/process/" + id + "/trigger", admin, null);
        // Expected: the called process's own cron, plus the caller once as EXECUTE_PROCESS; a
        // total of 2, although the caller has two crons of its own.
        assertThat(triggers.get("items").findValuesAsText("type")).containsExactlyInAnyOrder("TRIGGER_CRON", "EXECUTE_PROCESS");
        assertThat(triggers.at("/meta/totalItems").asLong()).isEqualTo(2);
    }
}
