/*
 * Drops the client that CredentialsManager holds for a credential when the credential's name is
 * removed from the name-to-id cache.
 */
package at.lorrorix.flowy.core.cache.listeners;

import at.lorrorix.flowy.core.components.CredentialsManager;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryRemovedListener;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;

@RequiredArgsConstructor
public class ProcessCredentialNameCoreEntryListener implements EntryRemovedListener<String, Long> {

    private final CredentialsManager credentialsManager;

    @Override
    public void entryRemoved(@NonNull final EntryEvent<String, Long> event) {
        // The key is the credential name; the stored id is not used.
        credentialsManager.removeClient(event.getKey());
    }
}
