/*
 * Mirrors process credentials into two Hazelcast maps: "process-credential-cache" from id to the
 * cached credential and "process-credential-name-cache" from name back to id. It serves as the
 * CacheService for PROCESS_CREDENTIAL; delete clears the id entry and every name pointing at it.
 */
package at.lorrorix.flowy.admin.cache.services;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.enums.ResourceType;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ProcessCredentialCacheService implements CacheService<ProcessCredentialCache> {

    private final HazelcastInstance hazelcastInstance;

    @Override
    public void put(@NonNull final ProcessCredentialCache cache) {
        final IMap<Long, ProcessCredentialCache> processCredentials = hazelcastInstance.getMap("process-credential-cache");
        final IMap<String, Long> processCredentialNames = hazelcastInstance.getMap("process-credential-name-cache");
        processCredentials.put(cache.getId(), cache);
        // Only the new name is written; if the credential had a different name before, that name
        // keeps mapping to this id until delete scans it away.
        processCredentialNames.put(cache.getName(), cache.getId());
    }

    @Override
    public void put(@NonNull final ResourceEntity resourceEntity) {
        // Copies id, modification time, name, status, type, values and encrypted fields; an entity
        // of another class fails the cast.
        final var processCredentialEntity = (ProcessCredentialEntity) resourceEntity;
        put(new ProcessCredentialCache(
                processCredentialEntity.getId(),
                processCredentialEntity.getModifiedOn(),
                processCredentialEntity.getName(),
                processCredentialEntity.getStatus(),
                processCredentialEntity.getType(),
                processCredentialEntity.getValues(),
                processCredentialEntity.getEncryptedFields()
        ));
    }

    @Override
    public void delete(final long processCredentialId) {
        final IMap<Long, ProcessCredentialCache> processes = hazelcastInstance.getMap("process-credential-cache");
        // The id entry is removed first, then the name scan runs; a name is removed only if its
        // value equals this id.
        processes.delete(processCredentialId);
        deleteProcessCredentialName(processCredentialId);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.PROCESS_CREDENTIAL;
    }

    /**
     * A full scan of the name map that removes every name mapped to this id.
     */
    private void deleteProcessCredentialName(final long processCredentialId) {
        final IMap<String, Long> processCredentialNames = hazelcastInstance.getMap("process-credential-name-cache");
        processCredentialNames.entrySet()
                .stream()
                .filter(entry -> entry.getValue() == processCredentialId)
                .forEach(e -> processCredentialNames.delete(e.getKey()));
    }

}
