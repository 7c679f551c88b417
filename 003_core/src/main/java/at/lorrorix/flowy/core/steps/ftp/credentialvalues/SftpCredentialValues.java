/*
 * Extends the FTP credentials with optional SSH key material: a private key and its passphrase for
 * logging in, and a public key for checking the server.
 */
package at.lorrorix.flowy.core.steps.ftp.credentialvalues;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public final class SftpCredentialValues extends FtpCredentialValues {

    /**
     * Lombok's all-args constructor here takes only these three fields; the inherited host, port
     * and credentials must be set through setters.
     */
    private String privateKey;

    private String publicKey;

    private String passphrase;
}
