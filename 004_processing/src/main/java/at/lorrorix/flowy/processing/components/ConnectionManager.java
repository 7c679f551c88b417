package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.components.CredentialValues;

/**
 * Contract for connections keyed by credential name. R is the connection type and T the credential
 * values needed to build it. sync, updateClient and removeClient keep these connections in step
 * with the credential cache.
 */
public interface ConnectionManager<R, T extends CredentialValues> {

    /**
     * Get remote connection for credential name
     *
     * @param credentialName {@link String}, not null
     * @param values         {@link T}, not null
     * @return {@link R}, not null
     */
    R getConnection(String credentialName, T values);

    /**
     * Sync credential cache with remote connections
     */
    void sync();

    /**
     * Update client when {@link ProcessCredentialCache} has changed
     *
     * @param cache {@link ProcessCredentialCache}, not null
     */
    void updateClient(ProcessCredentialCache cache);

    /**
     * Remove client by name
     *
     * @param name {@link String}, not null
     */
    void removeClient(final String name);

}
