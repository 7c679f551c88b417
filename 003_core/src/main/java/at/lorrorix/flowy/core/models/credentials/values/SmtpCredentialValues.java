/*
 * SMTP connection settings as a Lombok bean whose fields FieldDefaults makes private; host, port,
 * username and password are validated, while the sender address is optional.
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

@FieldDefaults(level = AccessLevel.PRIVATE)
@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class SmtpCredentialValues {

    @NotBlank
    String host;

    @NotNull
    Integer port;

    @NotBlank
    String username;

    String senderAddress;

    /**
     * Password, kept out of {@code toString()}.
     */
    @NotBlank
    @ToString.Exclude
    String password;

    /**
     * The three timeouts default to 10000 unless set; the all-args constructor overwrites them,
     * even with null.
     */
    Integer connectionTimeout = 10000;

    Integer timeout = 10000;

    Integer writeTimeout = 10000;

}
