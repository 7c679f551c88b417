package at.lorrorix.flowy.core.components;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

/**
 * AES-256-GCM for text, keyed by a password. The key is derived from the password and a random
 * salt with PBKDF2-HMAC-SHA256; the result is Base64 of salt, IV and ciphertext with its tag, so
 * encrypting the same text twice gives different strings.
 * <p>
 * A plain class on JDK crypto only, so the CLI can build it itself. In core it is the bean of
 * FlowyCorePropertiesConfig, keyed by flowy.core.security.password.
 */
public class AesEncryptor {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final int KEY_BITS = 256;
    private static final int ITERATIONS = 65536;

    private final SecureRandom secureRandom = new SecureRandom();
    private final String password;

    public AesEncryptor(final String password) {
        this.password = password;
    }

    /**
     * Encrypts with the password given to the constructor.
     */
    public String encrypt(final String value) {
        return encrypt(value, password);
    }

    /**
     * Decrypts with the password given to the constructor.
     */
    public String decrypt(final String value) {
        return decrypt(value, password);
    }

    @SneakyThrows
    public String encrypt(final String value, final String passphrase) {
        final byte[] salt = randomBytes(SALT_LENGTH);
        final byte[] iv = randomBytes(IV_LENGTH);

        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(passphrase, salt), new GCMParameterSpec(TAG_BITS, iv));
        final byte[] encrypted = cipher.doFinal(value.getBytes(UTF_8));

        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(salt.length + iv.length + encrypted.length)
                .put(salt)
                .put(iv)
                .put(encrypted)
                .array());
    }

    /**
     * A wrong passphrase or altered text fails the GCM tag check and throws
     * IllegalArgumentException.
     */
    @SneakyThrows
    public String decrypt(final String value, final String passphrase) {
        final ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(value.trim()));

        if (buffer.remaining() < SALT_LENGTH + IV_LENGTH + TAG_BITS / 8) {
            throw new IllegalArgumentException("Value is not an encrypted text");
        }

        final byte[] salt = new byte[SALT_LENGTH];
        final byte[] iv = new byte[IV_LENGTH];
        final byte[] encrypted = new byte[buffer.remaining() - SALT_LENGTH - IV_LENGTH];
        buffer.get(salt).get(iv).get(encrypted);

        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(passphrase, salt), new GCMParameterSpec(TAG_BITS, iv));

        try {
            return new String(cipher.doFinal(encrypted), UTF_8);
        } catch (AEADBadTagException exception) {
            throw new IllegalArgumentException("Decryption failed: wrong password or damaged encrypted text", exception);
        }
    }

    @SneakyThrows
    private SecretKey deriveKey(final String passphrase, final byte[] salt) {
        final var keySpec = new PBEKeySpec(passphrase.toCharArray(), salt, ITERATIONS, KEY_BITS);
        try {
            final byte[] key = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(keySpec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } finally {
            keySpec.clearPassword();
        }
    }

    private byte[] randomBytes(final int length) {
        final byte[] bytes = new byte[length];
        secureRandom.nextBytes(bytes);
        return bytes;
    }
}
