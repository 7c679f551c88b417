/*
 * Keeps one FTPClient per credential name in a concurrent map and hands it out through
 * getConnection, probing it with STAT first and rebuilding it when the probe throws. Each hand-out
 * stamps the entry's lastActive. The periodic sync passes that stamp, the previous sync time and
 * an idle cutoff from the global FTP settings to SyncHelper, which decides which entries to close
 * and drop. updateClient replaces the client of an active credential that is already pooled, and
 * closes and drops it for any other status. New clients come from FtpConnectionCreator, either
 * from plain values or from a cached credential decrypted by CredentialsSecurity, and closeConnect
 * ends each one with logout then disconnect.
 */
package at.lorrorix.flowy.processing.steps.ftp.connection;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.components.CredentialsSecurity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.steps.ftp.connection.FtpConnectionCreator;
import at.lorrorix.flowy.core.steps.ftp.credentialvalues.FtpCredentialValues;
import at.lorrorix.flowy.processing.components.ConnectionManager;
import at.lorrorix.flowy.processing.components.SyncHelper;
import at.lorrorix.flowy.processing.globalsettings.ProcessingGlobalSettingManager;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.net.ftp.FTPClient;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class FtpConnectionManager implements ConnectionManager<FTPClient, FtpCredentialValues> {

    private final FtpConnectionCreator ftpConnectionCreator;
    private final SyncHelper syncHelper;
    private final ProcessingGlobalSettingManager globalSettingManager;
    private final CredentialsSecurity credentialsSecurity;

    /**
     * Keyed by credential name; ConcurrentHashMap makes the per-key computeIfAbsent, compute and
     * two-argument remove below atomic, which the reconnect logic relies on.
     */
    private final Map<String, FtpConnectionInstant> connections = new ConcurrentHashMap<>();
    /**
     * Time of the previous completed sync, passed to SyncHelper; it starts at construction time
     * and is written only by sync.
     */
    private OffsetDateTime lastSync = OffsetDateTime.now();

    @Override
    public FTPClient getConnection(final String credentialName, final FtpCredentialValues credentials) {
        var ftpConnectionInstant = getOrCreate(credentialName, credentials);
        // Only an IOException from STAT, such as a closed connection, leads to a reconnect; a
        // reply carrying an error code returns normally and the client is kept.
        try {
            //check connection
            ftpConnectionInstant.getClient().stat();
        } catch (final IOException e) {
            //reconnect
            ftpConnectionInstant = reconnect(credentialName, credentials, ftpConnectionInstant);
        }
        // Stamped on every hand-out, also after a reconnect, so sync measures idleness from the
        // last use rather than from creation.
        ftpConnectionInstant.setLastActive(Instant.now());
        return ftpConnectionInstant.getClient();
    }

    @Override
    public void sync() {
        if (connections.isEmpty()) {
            log.debug("No FTP connections to synchronize");
            return;
        }

        // Idle cutoff: with a TTL of 60000 ms and now at 12:00:00, inactiveInstant is 11:59:00.
        final Instant inactiveInstant = Instant.now().minusMillis(globalSettingManager.getValues().getFtp().getInactiveTtlInMSec());
        final var iterator = connections.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, FtpConnectionInstant> entry = iterator.next();
            // The decision is left to SyncHelper; entries built by updateClient carry a null
            // lastActive until they are first handed out.
            if (syncHelper.isNeedToDetach(connections.keySet(), lastSync, inactiveInstant, entry.getValue().getLastActive(), entry.getKey())) {
                closeConnect(entry.getValue());
                // Removing through the iterator is supported by ConcurrentHashMap's entry set and
                // leaves keys added meanwhile in place.
                iterator.remove();

                log.debug("Remove FTP connection [{}]", entry.getKey());
            }
        }

        lastSync = OffsetDateTime.now();
    }

    @Override
    @NonNull
    public void updateClient(@NonNull final ProcessCredentialCache processCredentialCache) {
        if (ActiveStatus.ACTIVE.equals(processCredentialCache.getStatus())) {
            // Only a credential already in the pool is rebuilt with its new values; an unpooled
            // one gets its client on the next getConnection.
            if (connections.containsKey(processCredentialCache.getName())) {
                closeConnect(connections.get(processCredentialCache.getName()));
                connections.remove(processCredentialCache.getName());
                // compute stores the new connection; one another thread put in meanwhile is closed.
                connections.compute(processCredentialCache.getName(), (k, v) -> {
                    if (v != null) {
                        closeConnect(v);
                    }
                    return createConnection(processCredentialCache);
                });
            }
        } else {
            removeClient(processCredentialCache.getName());
        }
    }

    @Override
    @NonNull
    public void removeClient(@NonNull final String credentialName) {
        if (connections.containsKey(credentialName)) {
            closeConnect(connections.get(credentialName));
            connections.remove(credentialName);
        }
    }

    private FtpConnectionInstant reconnect(final String credentialName, final FtpCredentialValues credentials, final FtpConnectionInstant broken) {
        log.debug("FTP reconnect [{}]", credentialName);
        // Only the broken entry is removed before closing, so that getOrCreate below builds a fresh
        // client instead of returning it, and keeps one another caller has just created.
        if (connections.remove(credentialName, broken)) {
            closeConnect(broken);
        }
        return getOrCreate(credentialName, credentials);
    }

    /**
     * computeIfAbsent runs the factory at most once per absent key, so concurrent first callers
     * share one client.
     */
    private FtpConnectionInstant getOrCreate(final String credentialName, final FtpCredentialValues credentials) {
        return connections.computeIfAbsent(credentialName, c -> {
            log.debug("Create new FTP connection [{}]", credentialName);
            return createConnection(credentials);
        });
    }

    @NonNull
    private FtpConnectionInstant createConnection(@NonNull final ProcessCredentialCache cache) {
        return createConnection(
                credentialsSecurity.getValues(cache, FtpCredentialValues.class)
        );
    }

    @NonNull
    private FtpConnectionInstant createConnection(@NonNull final FtpCredentialValues credentials) {
        final FTPClient channel = ftpConnectionCreator.create(credentials);
        return new FtpConnectionInstant(channel);
    }

    @PreDestroy
    private void shutdown() {
        connections.values().forEach(this::closeConnect);
    }

    @SneakyThrows
    private void closeConnect(final FtpConnectionInstant ftpConnectionInstant) {
        final FTPClient ftpClient = ftpConnectionInstant.getClient();
        if (ftpClient.isConnected()) {
            try {
                // logout fails with FTPConnectionClosedException if the server already closed the
                // link, or with another IOException on a broken socket. Either is only logged, so
                // disconnect still runs.
                ftpClient.logout();
            } catch (final IOException e) {
                log.debug(e.getMessage());
            }
            // An IOException from disconnect is rethrown unchecked through @SneakyThrows and
            // propagates to whoever called closeConnect.
            ftpClient.disconnect();
        }
    }

}
