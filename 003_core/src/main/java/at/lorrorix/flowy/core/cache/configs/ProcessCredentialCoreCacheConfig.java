/*
 * Attaches two listeners at startup that keep CredentialsManager's clients in step with the
 * credential caches. Updates in process-credential-cache refresh a client, and removals from
 * process-credential-name-cache drop one. Both listeners share the injected CredentialsManager.
 */
package at.lorrorix.flowy.core.cache.configs;

import at.lorrorix.flowy.core.cache.listeners.ProcessCredentialCoreEntryListener;
import at.lorrorix.flowy.core.cache.listeners.ProcessCredentialNameCoreEntryListener;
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

    /**
     * Runs once after injection. The true flag makes each event carry the entry value, which the
     * update listener needs to rebuild a client.
     */
    @PostConstruct
    public void init() {
        // Creds
        hazelcastInstance.getMap("process-credential-cache")
                .addEntryListener(
                        new ProcessCredentialCoreEntryListener(
                                credentialsManager
                        ),
                        true
                );
        hazelcastInstance.getMap("process-credential-name-cache")
                .addEntryListener(
                        new ProcessCredentialNameCoreEntryListener(
                                credentialsManager
                        ),
                        true
                );
    }
}
