/*
 * Manages TOTP two-factor secrets. getQRCode makes a random Base32 secret, stores it AES-encrypted
 * on the user and returns it as a QR image. enable turns two-factor on only for a code matching
 * that stored secret, and disable clears both. isEquals, which AuthService also uses at login,
 * decrypts a stored secret and compares a code against the current TOTP value. The entity changes
 * are made inside transactions with no explicit save.
 */
package at.lorrorix.flowy.admin.features.auth.services;

import at.lorrorix.flowy.admin.features.auth.models.QRResponse;
import at.lorrorix.flowy.core.components.AesEncryptor;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.globalsettings.components.FrontendGlobalSettingManager;
import at.lorrorix.flowy.core.repositories.UserRepository;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import de.taimos.totp.TOTP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Service
public class TwoFactorAuthService {

  private static final String USER_NOT_FOUND_MESSAGE = "User was not found";
  private final AesEncryptor aesEncryptor;
  private final UserRepository userRepository;
  private final FrontendGlobalSettingManager frontendGlobalSettingManager;

  @Transactional
  @SneakyThrows
  public QRResponse getQRCode(final long userId) {
    final var user = userRepository.findById(userId).orElseThrow(() -> new HttpNotFoundException(USER_NOT_FOUND_MESSAGE));
    if (user.isTwoFactorAuthEnabled()) {
      throw new HttpBadRequestException("Two factor auth is already enabled");
    }

    final var secretKey = generateSecretKey();
    user.setTwoFactorAuthSecretKey(aesEncryptor.encrypt(secretKey));

    return new QRResponse(createQrCode(secretKey, user.getEmail()));
  }

  @Transactional
  public void enable(final long userId, final String otpCode) {
    final var user = userRepository.findById(userId).orElseThrow(() -> new HttpNotFoundException(USER_NOT_FOUND_MESSAGE));
    if (user.isTwoFactorAuthEnabled()) {
      throw new HttpBadRequestException("Two factor auth is already enabled");
    }
    if (user.getTwoFactorAuthSecretKey() == null) {
      throw new HttpBadRequestException("You must generate QR code");
    }
    if (!isEquals(otpCode, user.getTwoFactorAuthSecretKey())) {
      throw new HttpBadRequestException("Bad OTP code");
    }

    // The secret was already stored by getQRCode, so only the flag changes here.
    user.setTwoFactorAuthEnabled(true);
  }

  @Transactional
  public void disable(final long userId) {
    final var user = userRepository.findById(userId).orElseThrow(() -> new HttpNotFoundException(USER_NOT_FOUND_MESSAGE));

    // Nulling the secret forces a fresh QR code before two-factor can be enabled again.
    user.setTwoFactorAuthEnabled(false);
    user.setTwoFactorAuthSecretKey(null);
  }

  @SneakyThrows
  public boolean isEquals(final String otpCode, final String secretKey) {
    // Decrypting gives the Base32 text, and decoding that gives the 20 raw bytes, which are passed
    // to TOTP.getOTP as hex.
    final byte[] bytes = new Base32().decode(aesEncryptor.decrypt(secretKey));
    final var hexKey = Hex.encodeHexString(bytes);
    // The code is compared only with the single value returned for the current moment. A null
    // otpCode would throw here.
    return otpCode.equals(TOTP.getOTP(hexKey));
  }

  private String generateSecretKey() {
    // 20 random bytes are 160 bits, which encode to exactly 32 Base32 characters without padding.
    final byte[] bytes = new byte[20];
    new SecureRandom().nextBytes(bytes);
    return new Base32().encodeToString(bytes);
  }

  private String createQrCode(final String secretKey, final String email) throws WriterException, IOException {
    final var appName = "Flowy" + frontendGlobalSettingManager.getValues().getEnvironmentName();
    // The label and the issuer carry the app name with the environment name appended. The plus
    // signs that URLEncoder uses for spaces become %20.
    final var qrCodeData = String.format(
      "otpauth://totp/%s?secret=%s&issuer=%s",
      URLEncoder.encode(appName + ":" + email, StandardCharsets.UTF_8).replace("+", "%20"),
      URLEncoder.encode(secretKey, StandardCharsets.UTF_8).replace("+", "%20"),
      URLEncoder.encode(appName, StandardCharsets.UTF_8).replace("+", "%20")
    );
    // Renders a 400 by 400 pixel QR matrix, which is written as PNG into memory and returned
    // Base64-encoded.
    final BitMatrix qrCode = new MultiFormatWriter().encode(qrCodeData, BarcodeFormat.QR_CODE, 400, 400);

    final var bos = new ByteArrayOutputStream();
    MatrixToImageWriter.writeToStream(qrCode, "png", bos);

    return Base64.getEncoder().encodeToString(bos.toByteArray());
  }
}
