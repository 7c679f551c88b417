/*
 * Covers user administration through /user and per-user settings through /user-setting, using the
 * admin token and tokens of freshly created users. Each test builds a unique email, so the users
 * it creates do not collide with other tests. Some checks read the flowy_user table over JDBC to
 * see what is stored rather than what the API returns. Status codes tell the failures apart: 401
 * for an ended session, 403 for a disabled login, 400 for a deleted user's login.
 */
package at.lorrorix.flowy.admin;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * /user (create with the registration mail, edit, enable/disable, API key, sessions, MFA starting
 * date, name, me, delete) and /user-setting.
 */
class UserJobsTest extends AdminIntegrationTest {

    @Test
    void aCreatedUserGetsTheRegistrationMailAndSetsThePasswordWithItsLink() {
        final var email = unique("new") + "@test.local";
        // The user is created without a password; roles are given as role ids, while the response
        // lists them by name.
        final var user = ok(HttpMethod.POST, "/user", adminToken(), Map.of(
                "name", "New User", "email", email, "status", "ACTIVE", "roles", List.of(roleId("PROCESS_CREATOR")),
                "allowedLoginAttempts", 5, "allowedApiAttempts", 5));
        assertThat(user.get("roles").findValuesAsText("name")).containsExactly("PROCESS_CREATOR");

        // /set-password is called without an auth token, using the register token from the mail
        // sent to the new address; only afterwards can the user log in.
        ok(HttpMethod.POST, "/set-password", null, Map.of("registerToken", tokenFromMailTo(email, 1), "password", "pw-new-user"));
        final var me = ok(HttpMethod.GET, "/user/me", loginToken(email, "pw-new-user"), null);
        assertThat(me.get("name").asText()).isEqualTo("New User");
        assertThat(me.get("id").asLong()).isEqualTo(user.get("id").asLong());
    }

    @Test
    void aUserIsEditedReadByIdAndNameAndDeleted() {
        final var admin = adminToken();
        final var email = unique("edit") + "@test.local";
        final long id = createUser(email, "pw-edit-1");

        final var edited = ok(HttpMethod.PUT, "/user/" + id, admin, Map.of(
                "name", "Edited", "email", email, "status", "ACTIVE", "roles", List.of(roleId("ROLE_CREATOR")),
                "allowedLoginAttempts", 7, "allowedApiAttempts", 7));
        assertThat(edited.get("name").asText()).isEqualTo("Edited");

        final var full = ok(HttpMethod.GET, "/user/" + id, admin, null);
        assertThat(full.get("allowedLoginAttempts").asInt()).isEqualTo(7);
        assertThat(full.get("roles").findValuesAsText("name")).containsExactly("ROLE_CREATOR");
        assertThat(ok(HttpMethod.GET, "/user/" + id + "/name", admin, null).get("name").asText()).isEqualTo("Edited");

        ok(HttpMethod.DELETE, "/user/" + id, admin, null);
        assertThat(call(HttpMethod.GET, "/user/" + id, admin, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // Logging in as a deleted user gives 400, not 403 as for a disabled one.
        assertThat(login(email, "pw-edit-1", null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void aDisabledUserIsLoggedOutAndCannotLogInUntilEnabled() {
        final var admin = adminToken();
        final var email = unique("disable") + "@test.local";
        final long id = createUser(email, "pw-disable-1");
        final var token = loginToken(email, "pw-disable-1");

        // Disabling ends the existing session at once (401 on the old token) and blocks new logins
        // with 403 until the user is enabled again.
        assertThat(ok(HttpMethod.GET, "/user/" + id + "/disable", admin, null).get("status").asText()).isEqualTo("INACTIVE");
        assertThat(call(HttpMethod.GET, "/user/me", token, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(login(email, "pw-disable-1", null).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);

        assertThat(ok(HttpMethod.GET, "/user/" + id + "/enable", admin, null).get("status").asText()).isEqualTo("ACTIVE");
        assertThat(loginToken(email, "pw-disable-1")).isNotBlank();
    }

    @Test
    void deletingTheSessionsOfAUserEndsItsLogins() {
        final var email = unique("sessions") + "@test.local";
        final long id = createUser(email, "pw-sessions-1");
        final var first = loginToken(email, "pw-sessions-1");
        final var second = loginToken(email, "pw-sessions-1");

        // One call ends every session of the user, so both tokens from the two separate logins
        // stop working.
        ok(HttpMethod.DELETE, "/user/" + id + "/sessions", adminToken(), null);

        assertThat(call(HttpMethod.GET, "/user/me", first, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(call(HttpMethod.GET, "/user/me", second, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void aGeneratedApiKeyIsStoredEncrypted() {
        final long id = createUser(unique("apikey") + "@test.local", "pw-apikey-1");

        final var apiKey = ok(HttpMethod.PUT, "/user/" + id + "/generate-api-key", adminToken(), null).get("apiKey").asText();

        assertThat(apiKey).isNotBlank();
        // The stored column must differ from the key handed out, so the raw key is never what the
        // table holds.
        final var stored = jdbc.queryForObject("select api_key from flowy_user where id = ?", String.class, id);
        assertThat(stored).isNotBlank().isNotEqualTo(apiKey);
    }

    @Test
    void theMfaStartingDateMustLieAtLeastHalfAnHourAhead() {
        final var admin = adminToken();
        final long id = createUser(unique("mfa") + "@test.local", "pw-mfa-1");

        // Five minutes ahead is too soon and gives 400, while three days ahead is accepted.
        final var tooSoon = call(HttpMethod.PUT, "/user/" + id + "/mfa-starting-date", admin,
                Map.of("mfaStartingDate", OffsetDateTime.now().plusMinutes(5).toString()));
        assertThat(tooSoon.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

        final var date = OffsetDateTime.now().plusDays(3);
        ok(HttpMethod.PUT, "/user/" + id + "/mfa-starting-date", admin, Map.of("mfaStartingDate", date.toString()));
        final var stored = jdbc.queryForObject("select mfa_starting_date from flowy_user where id = ?", OffsetDateTime.class, id);
        // Comparing epoch seconds ignores the stored offset and sub-second precision, which may
        // differ from the value sent.
        assertThat(stored.toInstant().getEpochSecond()).isEqualTo(date.toInstant().getEpochSecond());
    }

    @Test
    void userSettingsAreSavedMergedAndReadByKey() {
        final var email = unique("settings") + "@test.local";
        createUser(email, "pw-settings-1");
        final var token = loginToken(email, "pw-settings-1");

        // The second POST sends only theme, so the read-back shows a merge: theme is overwritten
        // with light and pageSize keeps 50.
        ok(HttpMethod.POST, "/user-setting", token, Map.of("settings", Map.of("theme", "dark", "pageSize", 50)));
        ok(HttpMethod.POST, "/user-setting", token, Map.of("settings", Map.of("theme", "light")));

        final var all = ok(HttpMethod.GET, "/user-setting", token, null);
        assertThat(all.get("theme").asText()).isEqualTo("light");
        assertThat(all.get("pageSize").asInt()).isEqualTo(50);
        assertThat(ok(HttpMethod.GET, "/user-setting/pageSize", token, null).get("pageSize").asInt()).isEqualTo(50);
        // A HashMap is used because Map.of rejects null values; after a setting is stored as null,
        // reading that key still succeeds.
        final Map<String, Object> cleared = new HashMap<>();
        cleared.put("lastFilter", null);
        ok(HttpMethod.POST, "/user-setting", token, Map.of("settings", cleared));
        ok(HttpMethod.GET, "/user-setting/lastFilter", token, null);
        // settings belong to their user
        assertThat(ok(HttpMethod.GET, "/user-setting", adminToken(), null).has("pageSize")).isFalse();
    }
}
