/*
 * Refreshes a credential's client in CredentialsManager when its entry in the id-keyed credential
 * cache is updated. Only three credential types lead to a refresh.
 */
package at.lorrorix.flowy.core.cache.listeners;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryUpdatedListener;

import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;

@RequiredArgsConstructor
public class ProcessCredentialCoreEntryListener implements EntryUpdatedListener<Long, ProcessCredentialCache> {

    private final CredentialsManager credentialsManager;

    @Override
    public void entryUpdated(
            @NonNull final EntryEvent<Long, ProcessCredentialCache> event
    ) {
        final var processCredentialCache = event.getValue();

        // Only JDBC, MONGODB and SMTP credentials reach updateClient; every other type is ignored.
        // The type must not be null, because contains on a Set.of set throws NullPointerException
        // for a null argument.
        final var validTypes = Set.of(
                ProcessCredentialType.JDBC,
                ProcessCredentialType.MONGODB,
                ProcessCredentialType.SMTP
        );
        if (validTypes.contains(processCredentialCache.getType())) {
            credentialsManager.updateClient(processCredentialCache);
        }
    }
}
