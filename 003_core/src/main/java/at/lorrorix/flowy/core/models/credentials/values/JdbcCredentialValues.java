package at.lorrorix.flowy.core.models.credentials.values;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Positive;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * JDBC credential values.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class JdbcCredentialValues {

    /**
     * JDBC connection URL, e.g. jdbc:postgresql://host:5432/db.
     */
    @NotBlank
    private String url;

    private String username;

    private String password;

    /**
     * Largest number of pooled connections; Hikari's default when not given.
     */
    @Positive
    private int maxPoolSize = 10;

    /**
     * Milliseconds to wait for a pooled connection; Hikari's default when not given.
     */
    @Positive
    private long connectionTimeout = 30000;

}
