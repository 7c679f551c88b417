/*
 * Refreshes the local client of a credential whenever its cache entry is updated, but only for
 * JDBC, MongoDB and SMTP credentials; updates of any other type are ignored.
 */
package at.lorrorix.flowy.core.cache.services;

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
  public void entryUpdated(final @NonNull EntryEvent<Long, ProcessCredentialCache> entryEvent) {
    // The new value of the entry, available because the listener is registered with values
    // included.
    final var processCredentialCache = entryEvent.getValue();
    // Set.of builds an immutable set on every event, and contains on such a set throws
    // NullPointerException for a null type.
    if (Set.of(ProcessCredentialType.JDBC, ProcessCredentialType.MONGODB, ProcessCredentialType.SMTP)
      .contains(processCredentialCache.type())) {
      credentialsManager.updateClient(processCredentialCache);
    }
  }
}
