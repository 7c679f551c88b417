/*
 * Runs the password flows: captcha creation, the forgot-password mail, set-password with the
 * mailed token, and the signed-in change of a user's own password. The first three are called with
 * a null token, as a user who is not logged in. The captcha answer is read from the captcha table
 * and the token from the mail, so the test can solve what a user would.
 */
package at.lorrorix.flowy.admin;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * GET /captcha/create, POST /forgot-password (mail through the system SMTP credential),
 * POST /set-password and PUT /password.
 */
class PasswordJobsTest extends AdminIntegrationTest {

    @Test
    void captchaIsAJpegImageWithAKeyForItsStoredAnswer() {
        // Called with a null token: creating a captcha needs no login.
        final var captcha = ok(HttpMethod.GET, "/captcha/create", null, null);
        final var image = Base64.getDecoder().decode(captcha.get("image").asText());
        // JPEG magic number
        assertThat(image[0]).isEqualTo((byte) 0xFF);
        assertThat(image[1]).isEqualTo((byte) 0xD8);
        // The returned key must match exactly one stored captcha row.
        assertThat(jdbc.queryForObject("select count(*) from captcha where key = ?", Long.class,
                captcha.get("key").asText())).isEqualTo(1L);
    }

    @Test
    void forgotPasswordMailsALinkWhoseTokenSetsANewPassword() {
        final var email = unique("forgot") + "@test.local";
        createUser(email, "pw-old-1");

        final var captcha = ok(HttpMethod.GET, "/captcha/create", null, null);
        final var key = captcha.get("key").asText();
        // A wrong answer is refused with 400, and the same key is then solved with its stored
        // answer.
        final var wrongCaptcha = call(HttpMethod.POST, "/forgot-password", null,
                Map.of("email", email, "captchaKey", key, "captchaAnswer", "not-it"));
        assertThat(wrongCaptcha.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

        // The answer is read from the database, the only place the test can get it from.
        final var answer = jdbc.queryForObject("select answer from captcha where key = ?", String.class, key);
        ok(HttpMethod.POST, "/forgot-password", null, Map.of("email", email, "captchaKey", key, "captchaAnswer", answer));
        // a solved captcha is used up
        assertThat(call(HttpMethod.POST, "/forgot-password", null, Map.of("email", email, "captchaKey", key, "captchaAnswer", answer))
                .getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

        // the first mail to the address was the registration mail
        final var token = tokenFromMailTo(email, 2);
        // The mailed token serves as registerToken for setting the new password.
        ok(HttpMethod.POST, "/set-password", null, Map.of("registerToken", token, "password", "pw-new-1"));

        // After the reset the old password is refused with 400 and the new one logs in.
        assertThat(login(email, "pw-old-1", null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(loginToken(email, "pw-new-1")).isNotBlank();
        // the token is used up
        assertThat(call(HttpMethod.POST, "/set-password", null, Map.of("registerToken", token, "password", "pw-3"))
                .getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void aUserChangesTheOwnPasswordWithTheOldOne() {
        final var email = unique("change") + "@test.local";
        createUser(email, "pw-change-1");
        final var token = loginToken(email, "pw-change-1");

        // A wrong old password is refused with 400 and changes nothing, so the real old password
        // still works in the next call.
        assertThat(call(HttpMethod.PUT, "/password", token, Map.of("oldPassword", "wrong", "newPassword", "pw-change-2"))
                .getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        ok(HttpMethod.PUT, "/password", token, Map.of("oldPassword", "pw-change-1", "newPassword", "pw-change-2"));

        // Only the new password is checked; the login token comes back non-blank.
        assertThat(loginToken(email, "pw-change-2")).isNotBlank();
    }
}
