/*
 * Holds the host, port, username and password for an IMAP mailbox as a mutable bean that Bean
 * Validation checks.
 */
package at.lorrorix.flowy.core.models.credentials.values;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * IMAP mailbox credential values.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ImapCredentialValues {

    @NotBlank
    String host;

    @NotNull
    Integer port;

    @NotBlank
    String username;

    /**
     * Excluded from the generated toString, so printing this object never shows the password.
     */
    @NotBlank
    @ToString.Exclude
    String password;

}
