/*
 * Drives login through HTTP. The seeded admin is used where no state changes. Tests that switch on
 * 2FA or use up login attempts create their own uniquely named user, so that state does not reach
 * other tests in the shared context. Helpers read the authenticator secret out of the QR PNG and
 * compute the current TOTP code from it.
 */
package at.lorrorix.flowy.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import de.taimos.totp.TOTP;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * POST /login (with and without 2FA), GET /logout, 2FA enable / verify / disable and the failed
 * attempt limit.
 */
class AuthJobsTest extends AdminIntegrationTest {

    @Test
    void loginWithoutTwoFactorAuthGivesAWorkingTokenAndLogoutEndsIt() {
        final var response = login(ADMIN_EMAIL, ADMIN_PASSWORD, null);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        final var data = response.getBody().get("data");
        assertThat(data.get("email").asText()).isEqualTo(ADMIN_EMAIL);
        // findValuesAsText collects every name in the roles array, so the check holds whatever the
        // order or number of the admin's roles.
        assertThat(data.get("roles").findValuesAsText("name")).contains("SUPER_USER");
        final var token = data.get("authToken").asText();

        assertThat(ok(HttpMethod.GET, "/user/me", token, null).get("email").asText()).isEqualTo(ADMIN_EMAIL);

        ok(HttpMethod.GET, "/logout", token, null);
        // After logout the same token must be answered with 401, so logout ends the token rather
        // than only the client forgetting it.
        assertThat(call(HttpMethod.GET, "/user/me", token, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void twoFactorAuthIsEnabledWithACodeOfTheQrSecretThenNeededAtLoginAndDisabled() throws Exception {
        final var email = unique("tfa") + "@test.local";
        // createUser sets three allowed login attempts, so the wrong code below does not come near
        // the limit.
        createUser(email, "pw-tfa-1");
        final var token = loginToken(email, "pw-tfa-1");

        // the QR code carries the secret of the authenticator app
        final var qr = ok(HttpMethod.GET, "/user/two-factor-auth", token, null).get("qrCode").asText();
        final var secret = secretOf(qr);

        // A code that surely differs from the current one must be refused with 400 first. This
        // shows the enable call really checks the code before accepting the right one.
        final var wrong = call(HttpMethod.POST, "/user/two-factor-auth", token, Map.of("otpCode", otherThan(code(secret))));
        assertThat(wrong.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // code may sleep up to 10 s to stay clear of a window boundary, so this call can be slow.
        ok(HttpMethod.POST, "/user/two-factor-auth", token, Map.of("otpCode", code(secret)));

        // first step: password only gives no token
        final var firstStep = login(email, "pw-tfa-1", null).getBody().get("data");
        assertThat(firstStep.get("twoFactorAuth").asBoolean()).isTrue();
        // With 2FA on, authToken is present as JSON null. isNull checks that; if the field were
        // absent, get would return null and the check would fail with an exception.
        assertThat(firstStep.get("authToken").isNull()).isTrue();
        // second step: password and the current code
        final var secondStep = login(email, "pw-tfa-1", code(secret)).getBody().get("data");
        // The same password plus the current code now yields a token.
        assertThat(secondStep.get("authToken").asText()).isNotBlank();

        // Disabling uses the token from the full 2FA login; afterwards the password alone again
        // gives a token.
        ok(HttpMethod.DELETE, "/user/two-factor-auth", secondStep.get("authToken").asText(), null);
        assertThat(login(email, "pw-tfa-1", null).getBody().get("data").get("authToken").asText()).isNotBlank();
    }

    @Test
    void theAllowedLoginAttemptsStopEvenTheRightPasswordUntilTheyAreReset() {
        final var email = unique("attempts") + "@test.local";
        final long id = createUser(email, "pw-attempts-1");

        // Three wrong passwords use up the allowedLoginAttempts of 3 that createUser sets.
        for (int i = 0; i < 3; i++) {
            assertThat(login(email, "wrong", null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        }
        // The fourth login fails even with the right password; statusText carries the limit's
        // message instead of a password error.
        final var locked = login(email, "pw-attempts-1", null);
        assertThat(locked.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(locked.getBody().get("statusText").asText()).contains("Maximum authentication attempts");

        // The admin resets the counter for this user id; the user's own successful login
        // afterwards proves the reset.
        ok(HttpMethod.PUT, "/user/" + id + "/failed-auth-attempts/reset", adminToken(), null);
        assertThat(loginToken(email, "pw-attempts-1")).isNotBlank();
    }

    /**
     * Decodes the base64 PNG, reads the QR text with ZXing and takes the value of its secret=
     * parameter. A-Z2-7 is the Base32 alphabet, so the match stops at the next separator.
     */
    private static String secretOf(final String qrPngBase64) throws Exception {
        final var image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(qrPngBase64)));
        final var text = new MultiFormatReader()
                .decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))))
                .getText();
        final var matcher = Pattern.compile("secret=([A-Z2-7]+)").matcher(text);
        assertThat(matcher.find()).as(text).isTrue();
        return matcher.group(1);
    }

    /**
     * The current TOTP code; waits out the last seconds of a 30 s window so the code is still valid
     * when the service checks it.
     */
    private static String code(final String secret) {
        // Worked example: at second 25 of a window, 25 > 20, so it sleeps 10 s and the code comes
        // from the next window at second 5. At second 20 it returns at once with 10 s left.
        if (Instant.now().getEpochSecond() % 30 > 20) {
            sleep(10_000);
        }
        // TOTP.getOTP takes the key as hex, so the Base32 secret is decoded to bytes and then
        // hex-encoded.
        return TOTP.getOTP(Hex.encodeHexString(new Base32().decode(secret)));
    }

    private static String otherThan(final String code) {
        // Any six-digit value other than the real code; 111111 is used only when the real code
        // happens to be 000000.
        return code.equals("000000") ? "111111" : "000000";
    }
}
