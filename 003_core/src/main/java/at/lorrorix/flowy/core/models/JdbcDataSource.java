/*
 * Credential client holding a Hikari connection pool; the constructor's lastUpdated argument
 * becomes the inherited modifiedOn.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.time.OffsetDateTime;

import lombok.Getter;

@Getter
public class JdbcDataSource extends BaseCredentialClient {

    private final HikariDataSource hikariDataSource;

    public JdbcDataSource(final long id,
                          final OffsetDateTime lastUpdated,
                          final ProcessCredentialType type,
                          final HikariDataSource hikariDataSource) {
        super(id, lastUpdated, type);
        this.hikariDataSource = hikariDataSource;
    }

    /**
     * Closing shuts down the whole pool, so no connections can be obtained from this client
     * afterward.
     */
    @Override
    public void close() throws IOException {
        this.hikariDataSource.close();
    }
}
