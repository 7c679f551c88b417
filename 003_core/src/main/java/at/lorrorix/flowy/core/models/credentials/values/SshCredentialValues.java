package at.lorrorix.flowy.core.models.credentials.values;

import at.lorrorix.flowy.core.components.CredentialValues;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Positive;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * SSH password credential values.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class SshCredentialValues implements CredentialValues {

    /**
     * Target host address (hostname or IP).
     */
    @NotBlank
    private String host;

    /**
     * SSH username.
     */
    @NotBlank
    private String username;

    /**
     * SSH port.
     */
    @Positive
    private int port;

    /**
     * Password.
     */
    private String password;

}
