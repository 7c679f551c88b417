/*
 * Runs the admin internal jobs directly through the executor, against rows back-dated with SQL,
 * then counts which rows each job removed. The run helper also checks that the latest recorded run
 * of the job finished. The MFA test changes the shared ADMIN global setting. It restores the
 * original values in a finally block, and after each save it waits until the setting manager's
 * values reflect the change.
 */
package at.lorrorix.flowy.admin;

import static org.assertj.core.api.Assertions.assertThat;

import at.lorrorix.flowy.admin.features.global_settings.AdminGlobalSettingManager;
import at.lorrorix.flowy.core.components.InternalJobExecutor;
import at.lorrorix.flowy.core.enums.InternalJobType;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * The admin internal jobs (clean captcha, edit sessions, history; log out users without 2FA) and the
 * MFA starting date rule of the login.
 */
class InternalJobsTest extends AdminIntegrationTest {

    @Autowired
    private InternalJobExecutor internalJobExecutor;

    /**
     * waitFor polls this manager until a saved ADMIN setting shows up in its values.
     */
    @Autowired
    private AdminGlobalSettingManager globalSettingManager;

    @Test
    void cleanCaptchaRemovesOnlyCaptchasOlderThanTheirTtl() {
        // The fresh captcha comes from the API and the old one is inserted two days back. The
        // check requires the job to remove the old one and keep the fresh one.
        final var fresh = ok(HttpMethod.GET, "/captcha/create", null, null).get("key").asText();
        final var old = unique("old");
        jdbc.update("insert into captcha (created_on, key, answer) values (now() - interval '2 days', ?, 'x')", old);

        run(InternalJobType.CLEAN_CAPTCHA);

        assertThat(count("select count(*) from captcha where key = ?", old)).isZero();
        assertThat(count("select count(*) from captcha where key = ?", fresh)).isEqualTo(1);
    }

    @Test
    void cleanEditSessionRemovesSessionsOlderThanTheirTtl() {
        final long user = createUser(unique("editor") + "@test.local", "pw-editor-1");
        // Sessions one day old and brand new are inserted for the same user and told apart by
        // resource id.
        jdbc.update("insert into edit_session (modified_on, resource_id, resource_type, user_id) values (now() - interval '1 day', 1, 'PROCESS', ?)", user);
        jdbc.update("insert into edit_session (modified_on, resource_id, resource_type, user_id) values (now(), 2, 'PROCESS', ?)", user);

        run(InternalJobType.CLEAN_EDIT_SESSION);

        assertThat(count("select count(*) from edit_session where user_id = ? and resource_id = 1", user)).isZero();
        assertThat(count("select count(*) from edit_session where user_id = ? and resource_id = 2", user)).isEqualTo(1);
    }

    @Test
    void cleanHistoryRemovesEntriesOlderThanTheHistoryTtl() {
        final var name = unique("history");
        // Two entries share one unique name, one 400 days old and one new. Exactly one must remain
        // after the job.
        jdbc.update("insert into history (created_on, action, resource_id, resource_type, resource_name) values (now() - interval '400 days', 'CREATE', 1, 'PROCESS', ?)", name);
        jdbc.update("insert into history (created_on, action, resource_id, resource_type, resource_name) values (now(), 'CREATE', 1, 'PROCESS', ?)", name);

        run(InternalJobType.CLEAN_HISTORY);

        assertThat(count("select count(*) from history where resource_name = ?", name)).isEqualTo(1);
    }

    @Test
    void oncePastTheMfaStartingDateUsersWithout2faAreLoggedOutAndRefusedUnlessTheirOwnDateIsLater() {
        final var admin = adminToken();
        final var lateEmail = unique("late") + "@test.local";
        createUser(lateEmail, "pw-late-1");
        // This token is taken before the global date changes, so the logout job must invalidate
        // it.
        final var lateToken = loginToken(lateEmail, "pw-late-1");
        final var graceEmail = unique("grace") + "@test.local";
        final long grace = createUser(graceEmail, "pw-grace-1");
        // The grace user's own date lies two days ahead, after the global date set below.
        ok(HttpMethod.PUT, "/user/" + grace + "/mfa-starting-date", admin,
                Map.of("mfaStartingDate", OffsetDateTime.now().plusDays(2).toString()));

        final var settings = ok(HttpMethod.GET, "/global-setting", admin, null);
        // Keeps the id of the ADMIN setting. If several matched, the last would win; if none
        // matched, it stays 0.
        long adminId = 0;
        for (final JsonNode item : settings) {
            if (item.get("type").asText().equals("ADMIN")) {
                adminId = item.get("id").asLong();
            }
        }
        final var original = ok(HttpMethod.GET, "/global-setting/" + adminId, admin, null).get("values");
        // The copy is edited, so the untouched original can be written back in the finally block.
        final var values = (ObjectNode) original.deepCopy();
        ((ObjectNode) values.get("mfa")).put("startingDate", OffsetDateTime.now().minusDays(1).toString());
        try {
            ok(HttpMethod.PUT, "/global-setting/admin", admin, Map.of("values", values));
            // The setting manager's values must hold the new date before the job runs.
            waitFor(() -> globalSettingManager.getValues().getMfa().getStartingDate() != null);

            run(InternalJobType.LOGOUT_USERS);

            // The token obtained before the date change must now be rejected.
            assertThat(call(HttpMethod.GET, "/user/me", lateToken, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
            final var refused = login(lateEmail, "pw-late-1", null);
            assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
            assertThat(refused.getBody().get("statusText").asText()).isEqualTo("The two-factor authentication is not enabled");
            // the user's own later date postpones 2FA
            assertThat(loginToken(graceEmail, "pw-grace-1")).isNotBlank();
        } finally {
            // the first account has no 2FA either, so its login is let through once to reset the date
            ok(HttpMethod.PUT, "/global-setting/admin", loginTokenIgnoringMfa(), Map.of("values", original));
            // Waiting until the date is null again leaves the shared setting as later tests expect
            // it.
            waitFor(() -> globalSettingManager.getValues().getMfa().getStartingDate() == null);
        }
    }

    /**
     * The first account while the global MFA date lies in the past: it is given a later own date.
     */
    private String loginTokenIgnoringMfa() {
        // The own date is set a day ahead for the admin login alone and cleared in the finally
        // block, even if the login fails.
        jdbc.update("update flowy_user set mfa_starting_date = now() + interval '1 day' where email = ?", ADMIN_EMAIL);
        try {
            return adminToken();
        } finally {
            jdbc.update("update flowy_user set mfa_starting_date = null where email = ?", ADMIN_EMAIL);
        }
    }

    /**
     * Runs the job the way its schedule does and checks that the run was recorded as finished.
     */
    private void run(final InternalJobType type) {
        internalJobExecutor.execute(type);
        // With "nulls last" the most recently finished run comes first, and its status must be
        // FINISHED.
        assertThat(jdbc.queryForObject("select status from internal_job where type = ? order by finished desc nulls last limit 1",
                String.class, type.name())).isEqualTo("FINISHED");
    }

    private long count(final String sql, final Object... args) {
        return jdbc.queryForObject(sql, Long.class, args);
    }

    private static void waitFor(final BooleanSupplier condition) {
        // Polls every 50 milliseconds and fails with "condition not met in time" once 10 seconds
        // have passed without the condition holding.
        final long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("condition not met in time").isLessThan(end);
            sleep(50);
        }
    }
}
