package at.lorrorix.flowy.core.models.credentials.values;

import at.lorrorix.flowy.core.components.CredentialValues;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Positive;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * LDAP credential values.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class LdapCredentialValues implements CredentialValues {

    /**
     * LDAP host address (hostname or IP).
     */
    @NotBlank
    private String host;

    /**
     * LDAP port.
     */
    @Positive
    private int port;

    /**
     * Base DN for search operations (e.g. dc=example,dc=com).
     */
    private String baseDn;

    /**
     * Bind DN for authentication (e.g. cn=admin,dc=example,dc=com).
     */
    private String userDn;

    /**
     * Password for the bind DN.
     */
    private String password;

    /**
     * TLS certificate for secure connections.
     */
    private String certificate;

}
