/*
 * Holds the host, port, username and password for an FTP connection. Bean-validation constraints
 * apply to the host, username and port, and Lombok generates the constructors and accessors.
 */
package at.lorrorix.flowy.core.steps.ftp.credentialvalues;

import at.lorrorix.flowy.core.components.CredentialValues;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Positive;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class FtpCredentialValues implements CredentialValues {

    @NotBlank
    private String host;

    @NotBlank
    private String username;

    @Positive
    private int port;

    /**
     * Has no constraint, so it may be null or empty.
     */
    private String password;
}
