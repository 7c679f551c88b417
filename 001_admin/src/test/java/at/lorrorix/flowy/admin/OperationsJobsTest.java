/*
 * Checks the admin API's operations views against rows the test writes straight into the database:
 * per-instance statistics, database size, internal jobs, GDPR listings and process telemetry. It
 * then covers the encoding list, the regex test and edit session bookkeeping. Inserting rows with
 * jdbc lets the statistic and telemetry endpoints be checked without running any process.
 */
package at.lorrorix.flowy.admin;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * Instances and their statistics, database statistic, telemetry, GDPR reports, internal jobs,
 * encoding types, regex test and edit sessions.
 */
class OperationsJobsTest extends AdminJobsTest {

    @Test
    void instancesShowTheirStatisticsAndTheDatabaseItsSize() {
        final var admin = adminToken();
        // Takes the first listed instance, so at least one instance must be registered when the
        // test runs.
        final var instance = ok(HttpMethod.GET, "/instance", admin, null).get("items").get(0);
        final String name = instance.get("name").asText();
        assertThat(ok(HttpMethod.GET, "/instance/lite", admin, null).findValuesAsText("name")).contains(name);
        // Two rows for the same instance, with cpu loads 10 and 30; instance_id is given the
        // instance's name, not its numeric id.
        jdbc.update("insert into instance_statistic (created_on, instance_id, available_memory, cpu_load) values (now(), ?, 1000, 10), (now(), ?, 3000, 30)",
                name, name);
        final var detail = ok(HttpMethod.GET, "/instance/" + instance.get("id").asLong(), admin, null);
        // Both rows must show up in the instance detail.
        assertThat(detail.get("statistic").findValuesAsText("cpuLoad")).contains("10", "30");
        final var aggregated = ok(HttpMethod.GET, "/instance-statistic", admin, null).get("items");
        // The aggregated statistic reports the instance by name in its instanceId field, matching
        // the inserted rows.
        assertThat(aggregated.findValuesAsText("instanceId")).contains(name);

        assertThat(ok(HttpMethod.GET, "/database-statistic", admin, null).get("usedMemory").asLong()).isPositive();
        assertThat(ok(HttpMethod.GET, "/internal-job", admin, null).get("items").findValuesAsText("type")).isNotEmpty();
    }

    @Test
    void telemetryAndGdprReportsListTheProcesses() {
        final var admin = adminToken();
        final String name = unique("gdpr-process");
        final long processId = createProcess(admin, name, null);
        // The GDPR flag is set by SQL directly on the new process.
        jdbc.update("update process set is_gdpr_relevant = true where id = ?", processId);
        assertThat(ok(HttpMethod.GET, "/gdpr/processes", admin, null).findValuesAsText("name")).contains(name);
        // The library listing must not pick up the process.
        assertThat(ok(HttpMethod.GET, "/gdpr/libraries", admin, null).findValuesAsText("name")).doesNotContain(name);

        final var today = LocalDate.now();
        // Seven runs today and five yesterday; the three-day range below covers both rows.
        jdbc.update("insert into process_daily_execution (process_id, day, count) values (?, ?, 7), (?, ?, 5)",
                processId, today, processId, today.minusDays(1));
        final var range = "dateFrom=" + today.minusDays(3) + "&dateTill=" + today;
        assertThat(ok(HttpMethod.GET, "/telemetry/process?" + range, admin, null).get("items").toString()).contains(name);
        assertThat(ok(HttpMethod.GET, "/telemetry/process/daily?day=" + today, admin, null).get("items").toString()).contains(name);
        // substring(0, 7) keeps the year-month part of the ISO date for the month parameter.
        assertThat(ok(HttpMethod.GET, "/telemetry/process/monthly?month=" + today.toString().substring(0, 7), admin, null)
                .get("items").toString()).contains(name);
        assertThat(ok(HttpMethod.GET, "/telemetry/process/yearly/count?year=" + today.getYear(), admin, null).toString()).isNotEmpty();
        assertThat(ok(HttpMethod.GET, "/telemetry/trigger/count?" + range, admin, null)).isNotNull();
    }

    @Test
    void encodingTypesRegexTestAndEditSessions() {
        final var admin = adminToken();
        assertThat(ok(HttpMethod.GET, "/encoding-type", admin, null).toString()).contains("\"UTF-8\"", "\"ISO-8859-1\"");
        // The pattern needs lowercase letters, a hyphen and digits to the end: "order-42" matches,
        // while "order-x" below fails on the digits.
        assertThat(ok(HttpMethod.POST, "/regex/test", admin, Map.of("regex", "^[a-z]+-\\d+$", "value", "order-42")).get("matches").asBoolean()).isTrue();
        assertThat(ok(HttpMethod.POST, "/regex/test", admin, Map.of("regex", "^[a-z]+-\\d+$", "value", "order-x")).get("matches").asBoolean()).isFalse();

        final long processId = createProcess(admin, unique("edited"), null);
        final String email = unique("editor") + "@flowy.local";
        createUser(email, "Editor-pass-1", "SUPER_USER");
        final var editor = loginToken(email, "Editor-pass-1");
        final var session = Map.of("resourceId", processId, "resourceType", "PROCESS");
        // The first session lists only the admin; the editor's request on the same resource adds
        // the editor next to the admin.
        assertThat(ok(HttpMethod.POST, "/edit-session", admin, session).findValuesAsText("email")).containsExactly(ADMIN_EMAIL);
        assertThat(ok(HttpMethod.POST, "/edit-session", editor, session).findValuesAsText("email")).containsExactlyInAnyOrder(ADMIN_EMAIL, email);
        // The admin's delete ends only the admin's session, so the editor is left alone in the
        // list.
        ok(HttpMethod.DELETE, "/edit-session?resourceId=" + processId + "&resourceType=PROCESS", admin, null);
        assertThat(ok(HttpMethod.POST, "/edit-session", editor, session).findValuesAsText("email")).containsExactly(email);
    }
}
