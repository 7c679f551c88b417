package at.lorrorix.flowy.core.models.credentials.values;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * SSH key credential values.
 *
 * <p>Extends {@link SshCredentialValues} so host, username, port and
 * password carry over.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class SshKeyCredentialValues extends SshCredentialValues {

    /**
     * Copies host, username, port and password from plain SSH values; privateKey, publicKey and
     * passphrase stay null. A null argument throws NullPointerException.
     */
    public SshKeyCredentialValues(final SshCredentialValues sshValues) {
        super(sshValues.getHost(), sshValues.getUsername(), sshValues.getPort(), sshValues.getPassword());
    }

    /**
     * SSH private key.
     */
    @NotBlank
    private String privateKey;

    /**
     * SSH public key matching the private key. Optional.
     */
    private String publicKey;

    /**
     * Passphrase protecting the private key, if any.
     */
    private String passphrase;

}
