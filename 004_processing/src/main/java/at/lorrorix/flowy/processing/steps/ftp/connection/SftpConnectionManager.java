/*
 * Pools one JSch ChannelSftp per credential name in a concurrent map, handing it out through
 * getConnection and rebuilding it when the channel reports itself disconnected. Each hand-out
 * stamps lastActive. sync reads the idle TTL from the global FTP settings and asks SyncHelper,
 * together with the previous sync time, which entries to close and drop. updateClient replaces the
 * channel of an active credential already in the pool and removes it for any other status.
 * Channels come from SftpConnectionCreator, and closing one disconnects both the channel and its
 * session.
 */
package at.lorrorix.flowy.processing.steps.ftp.connection;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.components.CredentialsSecurity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.steps.ftp.connection.SftpConnectionCreator;
import at.lorrorix.flowy.core.steps.ftp.credentialvalues.SftpCredentialValues;
import at.lorrorix.flowy.processing.components.ConnectionManager;
import at.lorrorix.flowy.processing.components.SyncHelper;
import at.lorrorix.flowy.processing.globalsettings.ProcessingGlobalSettingManager;

import com.jcraft.jsch.ChannelSftp;

import jakarta.annotation.PreDestroy;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class SftpConnectionManager implements ConnectionManager<ChannelSftp, SftpCredentialValues> {

    private final SftpConnectionCreator sftpConnectionCreator;
    private final SyncHelper syncHelper;
    private final ProcessingGlobalSettingManager globalSettingManager;
    private final CredentialsSecurity credentialsSecurity;

    private final Map<String, SftpConnectionInstant> connections = new ConcurrentHashMap<>();
    private OffsetDateTime lastSync = OffsetDateTime.now();

    @Override
    public ChannelSftp getConnection(final String credentialName, final SftpCredentialValues credentials) {
        var sftpClientInstant = getOrCreate(credentialName, credentials);
        // Only the local isConnected flag is checked, with no round trip to the server, so a
        // channel whose link dropped unnoticed is still returned.
        if (!sftpClientInstant.getChannel().isConnected()) {
            sftpClientInstant = reconnect(credentialName, credentials);
        }
        sftpClientInstant.setLastActive(Instant.now());
        return sftpClientInstant.getChannel();
    }

    @Override
    public void sync() {
        if (connections.isEmpty()) {
            log.debug("No SFTP connections to synchronize");
            return;
        }

        // The SFTP pool uses the same FTP inactive TTL: with 30000 ms, any entry last active
        // before now minus 30 seconds is a candidate for SyncHelper to detach.
        final Instant inactiveInstant = Instant.now().minusMillis(globalSettingManager.getValues().getFtp().getInactiveTtlInMSec());
        final var iterator = connections.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, SftpConnectionInstant> entry = iterator.next();
            if (syncHelper.isNeedToDetach(connections.keySet(), lastSync, inactiveInstant, entry.getValue().getLastActive(), entry.getKey())) {
                closeConnect(entry.getValue());
                iterator.remove();
                log.debug("Remove SFTP connection [{}]", entry.getKey());
            }
        }
        // Written only after the loop, so SyncHelper sees the same previous sync time for every
        // entry of this pass.
        lastSync = OffsetDateTime.now();
    }

    @Override
    @NonNull
    public void updateClient(@NonNull final ProcessCredentialCache processCredentialCache) {
        if (ActiveStatus.ACTIVE.equals(processCredentialCache.getStatus())) {
            // Rebuild only when the name is pooled; otherwise the next getConnection creates it.
            if (connections.containsKey(processCredentialCache.getName())) {
                closeConnect(connections.get(processCredentialCache.getName()));
                connections.remove(processCredentialCache.getName());
                // compute stores the fresh channel and closes any channel another thread put in
                // between the remove and this call.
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

    private SftpConnectionInstant reconnect(final String credentialName, final SftpCredentialValues credentials) {
        log.debug("SFTP reconnect [{}]", credentialName);
        // The entry is replaced only while it is still disconnected, so a channel that another
        // caller has just created is kept.
        return connections.compute(credentialName, (k, oldClientInstant) -> {
            if (oldClientInstant != null && oldClientInstant.getChannel().isConnected()) {
                return oldClientInstant;
            }
            // A present but disconnected entry is closed before being replaced, which also ends
            // its session.
            if (oldClientInstant != null) {
                closeConnect(oldClientInstant);
            }
            log.debug("Create new SFTP connection [{}]", credentialName);
            return createConnection(credentials);
        });
    }

    private SftpConnectionInstant getOrCreate(final String credentialName, final SftpCredentialValues credentials) {
        // computeIfAbsent creates at most one channel per absent key, even with concurrent
        // callers.
        return connections.computeIfAbsent(credentialName, c -> {
            log.debug("Create new SFTP connection [{}]", credentialName);
            return createConnection(credentials);
        });
    }

    /**
     * Decrypts the cached credential into SftpCredentialValues through CredentialsSecurity before
     * building the channel.
     */
    private SftpConnectionInstant createConnection(@NonNull final ProcessCredentialCache cache) {
        return createConnection(
                credentialsSecurity.getValues(cache, SftpCredentialValues.class)
        );
    }

    private SftpConnectionInstant createConnection(@NonNull final SftpCredentialValues credentials) {
        final ChannelSftp channel = sftpConnectionCreator.create(credentials);
        return new SftpConnectionInstant(channel);
    }

    @PreDestroy
    private void shutdown() {
        // Disconnects every pooled channel and its session on bean destruction without clearing
        // the map.
        connections.values().forEach(this::closeConnect);
    }

    @SneakyThrows
    private void closeConnect(final SftpConnectionInstant sftpConnectionInstant) {
        // The channel is disconnected before its session; getSession declares JSchException, which
        // @SneakyThrows rethrows unchecked.
        sftpConnectionInstant.getChannel().disconnect();
        sftpConnectionInstant.getChannel().getSession().disconnect();
    }

}
