/*
 * Drops the local client of a credential when its entry is removed from the name cache; the string
 * key identifies the client, and the Long value is never read.
 */
package at.lorrorix.flowy.core.cache.services;

import at.lorrorix.flowy.core.components.CredentialsManager;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryRemovedListener;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;

@RequiredArgsConstructor
public class ProcessCredentialNameCoreEntryListener implements EntryRemovedListener<String, Long> {

  private final CredentialsManager credentialsManager;

  @Override
  public void entryRemoved(final @NonNull EntryEvent<String, Long> entryEvent) {
    // Only the key is used, so this works even if events carry no values.
    credentialsManager.removeClient(entryEvent.getKey());
  }
}
