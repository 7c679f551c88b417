/*
 * Confirms and enables TOTP two-factor authentication for a user, and compares a submitted code
 * with the TOTP derived from the user's stored, AES-encrypted secret. enable requires a secret
 * stored earlier and sets the flag on the loaded entity inside its transaction, without an
 * explicit save call.
 */
package at.lorrorix.flowy.processing.auth.service;

import at.lorrorix.flowy.core.components.AesEncryptor;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.repositories.UserRepository;

import de.taimos.totp.TOTP;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
public class TwoFactorAuthService {

    private static final String USER_NOT_FOUND_MESSAGE = "User was not found";

    private final AesEncryptor aesEncryptor;
    private final UserRepository userRepository;

    @Transactional
    public void enable(final long userId, final String otpCode) {
        final var user = userRepository
                .findById(userId)
                .orElseThrow(() -> new HttpNotFoundException(USER_NOT_FOUND_MESSAGE));

        if (user.isTwoFactorAuthEnabled()) {
            throw new HttpBadRequestException("Two factor auth is already enabled");
        }

        // The secret must already exist from the QR-code step; without it there is nothing to
        // verify the code against.
        if (user.getTwoFactorAuthSecretKey() == null) {
            throw new HttpBadRequestException("You must generate QR code");
        }

        if (!isEquals(otpCode, user.getTwoFactorAuthSecretKey())) {
            throw new HttpBadRequestException("Bad OTP code");
        }

        user.setTwoFactorAuthEnabled(true);
    }

    @SneakyThrows
    public boolean isEquals(final String otpCode, final String secretKey) {
        // The stored secret is decrypted and Base32-decoded, then the bytes are hex-encoded
        // because TOTP.getOTP takes a hex key.
        final var bytes = new Base32().decode(aesEncryptor.decrypt(secretKey));
        final var hexKey = Hex.encodeHexString(bytes);

        // The code is compared only with the one for the current time step. otpCode must not be
        // null; loginByPassword checks this before calling.
        return otpCode.equals(TOTP.getOTP(hexKey));
    }
}
