/*
 * Keeps two Hazelcast maps in step for processes: "process-cache" maps id to the cached process,
 * and "process-name-cache" maps name back to id. put adds both entries without touching older
 * names, while update first drops every name pointing at the id, so a renamed process does not
 * keep its old name. Overloads taking a TransactionContext perform the same writes through
 * transactional maps, so the writes take effect only when that transaction commits.
 */
package at.lorrorix.flowy.admin.cache.services;

import at.lorrorix.flowy.core.cache.models.ProcessCache;
import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.enums.ResourceType;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.transaction.TransactionContext;
import com.hazelcast.transaction.TransactionalMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ProcessCacheService implements CacheService<ProcessCache> {

    private final HazelcastInstance hazelcastInstance;

    @Override
    public void put(@NonNull final ProcessCache cache) {
        final IMap<Long, ProcessCache> processes = hazelcastInstance.getMap("process-cache");
        final IMap<String, Long> processNames = hazelcastInstance.getMap("process-name-cache");
        processes.put(cache.getId(), cache);
        // A name already used by another process is overwritten to point at this id.
        processNames.put(cache.getName(), cache.getId());
    }

    @Override
    public void put(@NonNull final ResourceEntity resourceEntity) {
        put(getProcessCache((ProcessEntity) resourceEntity));
    }

    /**
     * Performs the same two writes as put, but buffered in the caller's transaction.
     */
    public void put(@NonNull final ResourceEntity resourceEntity, @NonNull final TransactionContext context) {
        final var cache = getProcessCache((ProcessEntity) resourceEntity);
        final TransactionalMap<Long, ProcessCache> processes = context.getMap("process-cache");
        final TransactionalMap<String, Long> processNames = context.getMap("process-name-cache");
        processes.put(cache.getId(), cache);
        processNames.put(cache.getName(), cache.getId());
    }

    /**
     * Removes the id entry, then every name mapped to that id.
     */
    @Override
    public void delete(final long processId) {
        final IMap<Long, ProcessCache> processes = hazelcastInstance.getMap("process-cache");
        processes.delete(processId);
        deleteProcessName(processId);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.PROCESS;
    }

    /**
     * Example: process 7 renamed from "import" to "export" stores the new cache, removes "import"
     * because its value is 7, then adds "export" mapped to 7. Deleting before putting matters,
     * because the new name also maps to 7 and would otherwise be removed.
     */
    public void update(@NonNull final ProcessCache processCache) {
        final IMap<Long, ProcessCache> processes = hazelcastInstance.getMap("process-cache");
        processes.put(processCache.getId(), processCache);
        deleteProcessName(processCache.getId());
        final IMap<String, Long> processNames = hazelcastInstance.getMap("process-name-cache");
        processNames.put(processCache.getName(), processCache.getId());
    }

    public void update(@NonNull final ResourceEntity resourceEntity) {
        update(getProcessCache((ProcessEntity) resourceEntity));
    }

    /**
     * The process write, the removal of the old name and the new-name write all go through the
     * transaction.
     */
    public void update(@NonNull final ResourceEntity resourceEntity, @NonNull final TransactionContext context) {
        final var cache = getProcessCache((ProcessEntity) resourceEntity);
        final TransactionalMap<Long, ProcessCache> processes = context.getMap("process-cache");
        processes.put(cache.getId(), cache);
        final TransactionalMap<String, Long> processNames = context.getMap("process-name-cache");
        final Long processId = cache.getId();
        // Keys are collected into a list before deleting, so the name map is not modified while
        // its key set is streamed.
        processNames.keySet()
                .stream()
                .filter(name -> processId.equals(processNames.get(name)))
                .toList()
                .forEach(processNames::delete);
        processNames.put(cache.getName(), cache.getId());
    }

    /**
     * Scans the whole name map and removes every name that points to this id.
     */
    private void deleteProcessName(final long processId) {
        final IMap<String, Long> processNames = hazelcastInstance.getMap("process-name-cache");
        processNames.entrySet()
                .stream()
                .filter(entry -> entry.getValue() == processId)
                .forEach(e -> processNames.delete(e.getKey()));
    }

    /**
     * A missing input or output validation rule becomes a null name in the cache entry.
     */
    @NonNull
    private ProcessCache getProcessCache(@NonNull final ProcessEntity processEntity) {
        return new ProcessCache(processEntity);
    }

}
