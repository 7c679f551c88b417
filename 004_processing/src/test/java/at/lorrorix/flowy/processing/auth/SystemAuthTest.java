/*
 * Runs the system login endpoints end to end over HTTP. The tests create users, log in by Basic
 * header, by JSON body with a password or an API key, or by the separate login-by-password route.
 * They then send the returned token as an authorization header to whoami. A token is read from
 * /data/body/token, and whoami reports the caller's email under /data/email. Failed logins answer
 * 400, while a missing or logged-out token answers 401.
 */
package at.lorrorix.flowy.processing.auth;

import at.lorrorix.flowy.processing.ProcessingIntegrationTest;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import static org.assertj.core.api.Assertions.assertThat;

class SystemAuthTest extends ProcessingIntegrationTest {

    @Test
    void loginWithBasicHeaderThenWhoamiAndLogout() throws Exception {
        // The address is built from unique so this test's user row does not clash with users
        // created by the other tests in the shared database.
        final String email = unique("basic") + "@test.local";
        // The third argument is left null here; the body-login test passes an API key in that
        // position.
        createUser(email, "secret-1", null);

        final String token = login(email, "secret-1");
        assertThat(token).isNotBlank();

        // The token only counts as valid if whoami, called with it, answers 200 and names the same
        // email that was used to log in.
        final var whoami = call(HttpMethod.GET, "/system/user/whoami", null, authHeader(token));
        assertThat(whoami.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(json(whoami).at("/data/email").asText()).isEqualTo(email);

        final var logout = call(HttpMethod.POST, "/system/logout", null, authHeader(token));
        assertThat(logout.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The same token is sent again after logout and must now be refused, so logout invalidates
        // it on the server and not just on the caller's side.
        assertThat(call(HttpMethod.GET, "/system/user/whoami", null, authHeader(token)).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void whoamiWithoutTokenIsUnauthorized() {
        // Neither token nor credentials are sent, so the call has to be rejected before any user
        // is looked up.
        assertThat(call(HttpMethod.GET, "/system/user/whoami", null, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void loginWithEmailAndPasswordOrApiKeyInBody() throws Exception {
        final String email = unique("body") + "@test.local";
        createUser(email, "secret-2", "my-api-key");

        // The body login accepts either a password or an apiKey field next to the email, and both
        // paths are checked against the same user.
        final var byPassword = call(HttpMethod.POST, "/system/login", """
                {"email":"%s","password":"secret-2"}""".formatted(email), null);
        assertThat(byPassword.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(json(byPassword).at("/data/body/token").asText()).isNotBlank();

        final var byApiKey = call(HttpMethod.POST, "/system/login", """
                {"email":"%s","apiKey":"my-api-key"}""".formatted(email), null);
        assertThat(byApiKey.getStatusCode()).isEqualTo(HttpStatus.OK);
        final String token = json(byApiKey).at("/data/body/token").asText();
        assertThat(json(call(HttpMethod.GET, "/system/user/whoami", null, authHeader(token))).at("/data/email").asText())
                .isEqualTo(email);

        // A wrong API key is answered with 400, not 401: this endpoint reports failed logins as
        // bad requests.
        final var wrongKey = call(HttpMethod.POST, "/system/login", """
                {"email":"%s","apiKey":"other-key"}""".formatted(email), null);
        assertThat(wrongKey.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void wrongPasswordIsCountedAndLocksAtTheLimit() throws Exception {
        final String email = unique("lock") + "@test.local";
        final long userId = createUser(email, "secret-3", null);
        // Lowering allowed_login_attempts to 2 directly in the table lets the limit be reached
        // with only two wrong attempts.
        jdbc.update("update flowy_user set allowed_login_attempts = 2 where id = ?", userId);

        for (int i = 0; i < 2; i++) {
            final var wrong = call(HttpMethod.POST, "/system/login", """
                    {"email":"%s","password":"nope"}""".formatted(email), null);
            assertThat(wrong.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        }
        // Two wrong passwords against a limit of 2 leave failed_login_attempts at exactly 2, so
        // each failed call adds one.
        assertThat(jdbc.queryForObject("select failed_login_attempts from flowy_user where id = ?", Integer.class, userId)).isEqualTo(2);
        // the limit is reached: the right password is refused as well
        assertThat(rest.withBasicAuth(email, "secret-3").postForEntity("/system/login", null, String.class).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void loginByPassword() throws Exception {
        final String email = unique("bypw") + "@test.local";
        createUser(email, "secret-4", null);

        // This route takes email and password only from the JSON body, and its token works for
        // whoami like a token from /system/login.
        final var response = call(HttpMethod.POST, "/system/login-by-password", """
                {"email":"%s","password":"secret-4"}""".formatted(email), null);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        final String token = json(response).at("/data/body/token").asText();
        assertThat(call(HttpMethod.GET, "/system/user/whoami", null, authHeader(token)).getStatusCode()).isEqualTo(HttpStatus.OK);
    }
}
