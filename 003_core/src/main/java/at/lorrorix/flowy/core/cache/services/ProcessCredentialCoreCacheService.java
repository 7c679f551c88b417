/*
 * Caches process credentials in two Hazelcast maps: "process-credential-cache" from id to
 * credential and "process-credential-name-cache" from name to id. init loads the credentials whose
 * ids are not cached yet. The public get resolves a name to an id through the name map or the
 * repository. The private get then reads the entry by id and, on a miss, loads it, stores it and
 * refreshes the name mapping, so a lookup takes two hops, name then id.
 */
package at.lorrorix.flowy.core.cache.services;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.repositories.ProcessCredentialRepository;

import com.hazelcast.core.HazelcastInstance;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class ProcessCredentialCoreCacheService {
    /**
     * These fields are protected rather than private, so subclasses can reach the repository and
     * the maps directly.
     */
    protected final ProcessCredentialRepository processCredentialRepository;
    protected final HazelcastInstance hazelcastInstance;

    public void init() {
        final var cache = hazelcastInstance.<Long, ProcessCredentialCache>getMap("process-credential-cache");
        final var nameCache = hazelcastInstance.<String, Long>getMap("process-credential-name-cache");

        final var processCredentials = processCredentialRepository.findNotInProcesses(cache.keySet());

        processCredentials.forEach(processCredential -> {
            // The name mapping is written before the entry, so a reader that finds the id but not
            // yet the entry falls through to the repository in get(long).
            nameCache.put(processCredential.getName(), processCredential.getId());
            cache.put(processCredential.getId(), processCredential);
        });
    }

    @NonNull
    public Optional<ProcessCredentialCache> get(@NonNull final String processCredentialName) {
        final var nameCache = hazelcastInstance.<String, Long>getMap("process-credential-name-cache");

        var id = nameCache.get(processCredentialName);
        if (id == null) {
            // On a name miss only the id is fetched; the full row is loaded by get(long) only if
            // the id map lacks it too, and the name map is filled there.
            final var idOptional = processCredentialRepository.findIdByName(processCredentialName);
            if (idOptional.isEmpty()) {
                return Optional.empty();
            }
            id = idOptional.get().getId();
        }

        return get(id);
    }

    @NonNull
    private Optional<ProcessCredentialCache> get(final long processCredentialId) {
        final var cache = hazelcastInstance.<Long, ProcessCredentialCache>getMap("process-credential-cache");
        final var result = cache.get(processCredentialId);
        if (result != null) {
            return Optional.of(result);
        }

        final var processCredentialOptional = processCredentialRepository.findById(processCredentialId);
        if (processCredentialOptional.isEmpty()) {
            return Optional.empty();
        }

        final var processCredentialEntity = processCredentialOptional.get();

        final var processCredentialCache = new ProcessCredentialCache(
                processCredentialEntity.getId(),
                processCredentialEntity.getModifiedOn(),
                processCredentialEntity.getName(),
                processCredentialEntity.getStatus(),
                processCredentialEntity.getType(),
                processCredentialEntity.getValues(),
                processCredentialEntity.getEncryptedFields()
        );
        cache.put(processCredentialEntity.getId(), processCredentialCache);

        final var processCredentialNameCache = hazelcastInstance.<String, Long>getMap("process-credential-name-cache");
        // Refilling the name map here lets the next lookup by this name skip the id query.
        processCredentialNameCache.put(processCredentialEntity.getName(), processCredentialEntity.getId());

        return Optional.of(processCredentialCache);
    }
}
