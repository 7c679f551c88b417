/*
 * Once the bean is constructed, registers listeners on two Hazelcast maps so that credential
 * changes made anywhere in the cluster reach the local credentials manager. Updates in the
 * credential map refresh clients, and removals from the name map drop them.
 */
package at.lorrorix.flowy.core.cache.services;

import at.lorrorix.flowy.core.components.CredentialsManager;

import com.hazelcast.core.HazelcastInstance;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ProcessCredentialCoreCacheConfig {

  private final HazelcastInstance hazelcastInstance;
  private final CredentialsManager credentialsManager;

  @PostConstruct
  public void init() {
    // The true flag includes entry values in events, which the update listener reads through
    // getValue.
    hazelcastInstance
      .getMap("process-credential-cache")
      .addEntryListener(new ProcessCredentialCoreEntryListener(credentialsManager), true);
    hazelcastInstance
      .getMap("process-credential-name-cache")
      .addEntryListener(new ProcessCredentialNameCoreEntryListener(credentialsManager), true);
  }
}
