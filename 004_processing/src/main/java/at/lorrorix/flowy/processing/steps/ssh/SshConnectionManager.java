/*
 * Keeps one JSch SSH session per credential name in a concurrent map and reuses it across steps.
 * getConnection returns the cached session while it is connected, otherwise creates one through
 * SshConnectionCreator, and stamps the time of use on each call. sync disconnects and drops the
 * sessions that SyncHelper says to detach, judged by an inactivity cutoff from global settings and
 * the time of the previous sync. updateClient rebuilds an existing session from a credential cache
 * entry, or removes it when the credential is not active. The sessions still in the map are
 * disconnected when the bean is destroyed.
 */
package at.lorrorix.flowy.processing.steps.ssh;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.components.CredentialsSecurity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.models.credentials.values.SshKeyCredentialValues;
import at.lorrorix.flowy.core.steps.ssh.SshConnectionCreator;
import at.lorrorix.flowy.processing.components.ConnectionManager;
import at.lorrorix.flowy.processing.components.SyncHelper;
import at.lorrorix.flowy.processing.globalsettings.ProcessingGlobalSettingManager;

import com.jcraft.jsch.Session;

import jakarta.annotation.PreDestroy;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class SshConnectionManager implements ConnectionManager<Session, SshKeyCredentialValues> {

    private final SshConnectionCreator sshConnectionCreator;
    private final SyncHelper syncHelper;
    private final ProcessingGlobalSettingManager globalSettingManager;
    private final CredentialsSecurity credentialsSecurity;

    /**
     * Keyed by credential name. The values are mutable, because lastActive is updated in place on
     * each getConnection.
     */
    private final Map<String, SshConnectionInstant> sessions = new ConcurrentHashMap<>();
    private OffsetDateTime lastSync = OffsetDateTime.now();

    @Override
    public Session getConnection(final String credentialName, final SshKeyCredentialValues credentials) {
        // compute creates at most one session per name even under concurrent calls and replaces a
        // disconnected one. The given credentials are ignored while a connected session exists, so
        // changed values apply only through updateClient or removal.
        final var sshConnectionInstant = sessions.compute(credentialName, (c, existing) -> {
            final var instant = existing != null && existing.getSession().isConnected() ? existing : createNamedConnection(credentialName, credentials);
            // Read by sync(), which detaches sessions unused for longer than the TTL.
            instant.setLastActive(Instant.now());
            return instant;
        });
        return sshConnectionInstant.getSession();
    }

    @Override
    public void sync() {
        // An empty map returns early, and lastSync is then left unchanged.
        if (sessions.isEmpty()) {
            log.debug("No SSH connections to synchronize");
            return;
        }
        // The cutoff is now minus the inactivity TTL. For example, a TTL of 300000 ms at 12:00:00
        // gives 11:55:00; whether a session last used before that is detached is decided by
        // isNeedToDetach.
        final Instant inactiveInstant = Instant.now().minusMillis(globalSettingManager.getValues().getFtp().getInactiveTtlInMSec());

        // The iterator over a ConcurrentHashMap is weakly consistent, so removing entries through
        // computeIfPresent during the loop does not throw ConcurrentModificationException.
        final Iterator<Entry<String, SshConnectionInstant>> iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            final Entry<String, SshConnectionInstant> entry = iterator.next();

            // The check and the removal run atomically for each key. A concurrent getConnection
            // for the same name therefore cannot receive a session that is being disconnected.
            // Returning null from the function removes the entry.
            sessions.computeIfPresent(entry.getKey(), (k, v) -> {
                if (syncHelper.isNeedToDetach(sessions.keySet(), lastSync, inactiveInstant, v.getLastActive(), k)) {
                    closeConnect(v);
                    log.debug("Remove SSH connection [{}]", k);
                    return null;
                }
                return v;
            });
        }
        lastSync = OffsetDateTime.now();
    }

    @NonNull
    @Override
    public void updateClient(@NonNull final ProcessCredentialCache processCredentialCache) {
        if (ActiveStatus.ACTIVE.equals(processCredentialCache.getStatus())) {
            // Only sessions already open are rebuilt. An active credential with no session is left
            // alone until getConnection creates one.
            if (sessions.containsKey(processCredentialCache.getName())) {
                sessions.computeIfPresent(processCredentialCache.getName(), (k, v) -> {
                    closeConnect(v);
                    // The old session is disconnected before the new one is built from the cache
                    // entry. The new instance has no lastActive until getConnection next stamps
                    // it.
                    return createConnection(processCredentialCache);
                });
            }
        } else {
            // Any status other than ACTIVE, including a null status, removes the session.
            removeClient(processCredentialCache.getName());
        }
    }

    @NonNull
    @Override
    public void removeClient(@NonNull final String credentialName) {
        // Names with no session are ignored.
        if (sessions.containsKey(credentialName)) {
            closeConnect(sessions.get(credentialName));
            sessions.remove(credentialName);
        }
    }

    private SshConnectionInstant createNamedConnection(final String credentialName, final SshKeyCredentialValues credentials) {
        log.debug("Create new SSH connection [{}]", credentialName);
        return createConnection(credentials);
    }

    @NonNull
    private SshConnectionInstant createConnection(@NonNull final ProcessCredentialCache cache) {
        // credentialsSecurity turns the cached credential entry into SshKeyCredentialValues before
        // the session is built.
        return createConnection(credentialsSecurity.getValues(cache, SshKeyCredentialValues.class));
    }

    @NonNull
    private SshConnectionInstant createConnection(@NonNull final SshKeyCredentialValues credentials) {
        final var session = sshConnectionCreator.create(credentials);
        return new SshConnectionInstant(session);
    }

    @PreDestroy
    private void shutdown() {
        sessions.values().forEach(this::closeConnect);
    }

    private void closeConnect(final SshConnectionInstant sshConnectionInstant) {
        // This only disconnects the session; removing the map entry is left to the caller.
        sshConnectionInstant.getSession().disconnect();
    }
}
