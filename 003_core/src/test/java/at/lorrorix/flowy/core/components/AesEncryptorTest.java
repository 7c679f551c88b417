/*
 * Checks that AesEncryptor round-trips text that includes non-ASCII characters, that a passphrase
 * replaces the instance password, and that wrong keys, altered text and foreign input end in
 * IllegalArgumentException.
 */
package at.lorrorix.flowy.core.components;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class AesEncryptorTest {

    /**
     * Shared instance built from the instance password; some tests also build fresh instances to
     * compare against it.
     */
    private final AesEncryptor aesEncryptor = new AesEncryptor("instance password");

    @Test
    void decryptGivesBackWhatWasEncrypted() {
        final String encrypted = aesEncryptor.encrypt("jdbc:postgresql://db/flowy ü€");

        assertThat(encrypted).doesNotContain("postgresql");
        // A random salt and IV make each encryption of one text different.
        assertThat(aesEncryptor.encrypt("jdbc:postgresql://db/flowy ü€")).isNotEqualTo(encrypted);
        assertThat(aesEncryptor.decrypt(encrypted)).isEqualTo("jdbc:postgresql://db/flowy ü€");
        // A second instance with the same password decrypts it, so the ciphertext carries
        // everything needed besides the password.
        assertThat(new AesEncryptor("instance password").decrypt(encrypted)).isEqualTo("jdbc:postgresql://db/flowy ü€");
    }

    @Test
    void passphraseOverridesTheInstancePassword() {
        final String encrypted = aesEncryptor.encrypt("{\"a\":1}", "step passphrase");

        assertThat(aesEncryptor.decrypt(encrypted, "step passphrase")).isEqualTo("{\"a\":1}");
        // Without the passphrase, the instance password is used and decryption fails.
        assertThatThrownBy(() -> aesEncryptor.decrypt(encrypted))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void wrongKeyOrDamagedTextFails() {
        final String encrypted = aesEncryptor.encrypt("secret");

        assertThatThrownBy(() -> new AesEncryptor("other password").decrypt(encrypted))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("wrong password");

        final char[] damaged = encrypted.toCharArray();
        // Swaps the middle character for 'A' or 'B', whichever differs, so the text always
        // changes.
        damaged[damaged.length / 2] = damaged[damaged.length / 2] == 'A' ? 'B' : 'A';
        assertThatThrownBy(() -> aesEncryptor.decrypt(new String(damaged)))
                .isInstanceOf(IllegalArgumentException.class);

        // Well-formed Base64 that is not encryptor output gets its own message, distinct from the
        // wrong-password one.
        assertThatThrownBy(() -> aesEncryptor.decrypt("c2hvcnQ="))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage("Value is not an encrypted text");
    }
}
