/*
 * Caches one LdapTemplate per credential name in a concurrent map, building it lazily on first
 * request and timestamping it on every use. sync walks the cache and drops each entry that
 * syncHelper decides to detach. It passes syncHelper the current key set, the previous sync time,
 * an inactivity cutoff and the entry's last use. updateClient rebuilds a cached template when its
 * credential is still active and drops it otherwise, and removeClient drops it unconditionally.
 */
package at.lorrorix.flowy.processing.steps.ldap;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.components.CredentialsSecurity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.models.credentials.values.LdapCredentialValues;
import at.lorrorix.flowy.core.steps.ldap.LdapConnectionCreator;
import at.lorrorix.flowy.processing.components.ConnectionManager;
import at.lorrorix.flowy.processing.components.SyncHelper;
import at.lorrorix.flowy.processing.globalsettings.ProcessingGlobalSettingManager;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class LdapConnectionManager implements ConnectionManager<LdapTemplate, LdapCredentialValues> {

    private final LdapConnectionCreator ldapConnectionCreator;

    private final SyncHelper syncHelper;

    private final ProcessingGlobalSettingManager globalSettingManager;

    private final CredentialsSecurity credentialsSecurity;

    private final Map<String, LdapConnectionInstant> templates = new ConcurrentHashMap<>();

    private OffsetDateTime lastSync = OffsetDateTime.now();

    @Override
    public LdapTemplate getConnection(final String credentialName, final LdapCredentialValues credentials) {
        // computeIfAbsent builds at most one template per name; once cached, the credentials
        // passed in are ignored, so changed values only take effect after updateClient or removal.
        final var ldapConnectionInstant = templates.computeIfAbsent(credentialName, c -> {
            log.debug("Create new LDAP connection [{}]", credentialName);
            return createConnection(credentials);
        });
        // Read by sync(), which detaches templates unused for longer than the TTL.
        ldapConnectionInstant.setLastActive(Instant.now());
        return ldapConnectionInstant.getTemplate();
    }

    @Override
    public void sync() {
        if (templates.isEmpty()) {
            log.debug("No LDAP connections to synchronize");
            return;
        }

        // The cutoff is now minus the configured TTL; with a TTL of 60000 ms, lastActive values
        // older than one minute fall before it.
        final Instant inactiveInstant = Instant.now().minusMillis(globalSettingManager.getValues().getFtp().getInactiveTtlInMSec());
        // Removing through the iterator is supported by the ConcurrentHashMap entry-set view and
        // does not disturb the ongoing traversal.
        final var iterator = templates.entrySet().iterator();
        while (iterator.hasNext()) {
            final var entry = iterator.next();

            if (syncHelper.isNeedToDetach(
                templates.keySet(),
                lastSync,
                inactiveInstant,
                entry.getValue().getLastActive(),
                entry.getKey())) {
                iterator.remove();
                log.debug("Remove LDAP connection [{}]", entry.getKey());
            }
        }
        // Updated only after the loop, so every entry in this pass is compared against the
        // previous sync time.
        lastSync = OffsetDateTime.now();
    }

    @Override
    @NonNull
    public void updateClient(@NonNull final ProcessCredentialCache processCredentialCache) {
        if (ActiveStatus.ACTIVE.equals(processCredentialCache.getStatus())) {
            // Only templates already in the map are rebuilt; an absent one is created later by
            // getConnection from fresh values.
            if (templates.containsKey(processCredentialCache.getName())) {
                templates.remove(processCredentialCache.getName());
                templates.compute(processCredentialCache.getName(), (k, v) -> createConnection(processCredentialCache));
            }
        } else {
            removeClient(processCredentialCache.getName());
        }
    }

    @Override
    @NonNull
    public void removeClient(@NonNull final String credentialName) {
        templates.remove(credentialName);
    }

    @NonNull
    private LdapConnectionInstant createConnection(@NonNull final ProcessCredentialCache cache) {
        // Resolves the stored credential's values through CredentialsSecurity before building the
        // template.
        return createConnection(credentialsSecurity.getValues(cache, LdapCredentialValues.class));
    }

    @NonNull
    private LdapConnectionInstant createConnection(@NonNull final LdapCredentialValues credentials) {
        final var template = ldapConnectionCreator.create(credentials);
        return new LdapConnectionInstant(template);
    }

}
