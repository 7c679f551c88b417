/*
 * Fills the Hazelcast maps "process-cache" (id to ProcessCache) and "process-name-cache" (name to
 * id) with processes from the repository that are not yet cached, passing the current id key set
 * to the query.
 */
package at.lorrorix.flowy.core.cache.services;

import at.lorrorix.flowy.core.cache.models.ProcessCache;
import at.lorrorix.flowy.core.repositories.ProcessRepository;

import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class ProcessCoreCacheService {
    private final ProcessRepository processRepository;
    private final HazelcastInstance hazelcastInstance;

    public void init() {
        final var cache = hazelcastInstance.<Long, ProcessCache>getMap("process-cache");
        final var nameCache = hazelcastInstance.<String, Long>getMap("process-name-cache");
        // Each repository result is wrapped by ProcessCache's constructor; a repeated name
        // overwrites the earlier id in the name map.
        processRepository.findActiveFromMcpTriggersNotInProcesses(cache.keySet())
                .stream()
                .map(ProcessCache::new)
                .forEach(process -> {
                    nameCache.put(process.getName(), process.getId());
                    cache.put(process.getId(), process);
                });
    }
}
