package at.lorrorix.flowy.processing.cache.services;

import at.lorrorix.flowy.core.cache.models.ProcessCache;
import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.projections.IdProj;
import at.lorrorix.flowy.core.repositories.ProcessRepository;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

/**
 * Read-through cache for processes, backed by two Hazelcast maps: "process-name-cache" maps a
 * process name to its ID, and "process-cache" maps an ID to its ProcessCache. In this class, only
 * a read that misses fills them.
 */
@RequiredArgsConstructor
@Service
public class ProcessCacheService {

    private final ProcessRepository processRepository;
    private final HazelcastInstance hazelcastInstance;

    /**
     * Get {@link ProcessCache} from cache by name. If is not present in cache, it will be retrieved from DB and put into cache. If it
     * also is not present in DB, return empty option.
     *
     * @param processName {@link String}, not null
     * @return {@link Optional} of {@link ProcessCache}, not null
     */
    @NonNull
    public Optional<ProcessCache> get(@NonNull final String processName) {
        final IMap<Object, Object> nameCache = hazelcastInstance.getMap("process-name-cache");
        // Values in the name map must be Longs, because this cast fails on anything else.
        Long id = (Long) nameCache.get(processName);
        // On a name miss, only the ID is fetched from the DB. The lookup by ID below loads the
        // full process and also records the name.
        if (id == null) {
            final Optional<IdProj> idOptional = processRepository.findIdByName(processName);
            if (idOptional.isEmpty()) {
                return Optional.empty();
            }
            id = idOptional.get().getId();
        }

        return this.get(id);
    }

    /**
     * Get {@link ProcessCache} from cache by ID. If is not present in cache, it will be retrieved from DB and put into cache. If it
     * also is not present in DB, return empty option.
     *
     * @param processId {@link Long}
     * @return {@link Optional} of {@link ProcessCache}, not null
     */
    @NonNull
    public Optional<ProcessCache> get(final long processId) {
        final IMap<Object, Object> cache = hazelcastInstance.getMap("process-cache");
        // Concurrent misses for the same ID each load from the DB and put the result, and the last
        // put wins.
        final Object result = cache.get(processId);
        if (result != null) return Optional.of((ProcessCache) result);

        final Optional<ProcessEntity> processOptional = processRepository.findById(processId);
        if (processOptional.isEmpty()) return Optional.empty();

        final ProcessEntity processEntity = processOptional.get();
        final ProcessCache processCache = new ProcessCache(
                processEntity.getId(),
                processEntity.getModifiedOn(),
                processEntity.getName(),
                processEntity.getStatus(),
                processEntity.getMaxProcessingDurationInMSec(),
                processEntity.getOverallSimultaneousExecutions(),
                processEntity.getSimultaneousExecutionsPerInstance(),
                processEntity.getInputValidationRuleName(),
                processEntity.getOutputValidationRuleName(),
                processEntity.isCacheStepLogsEnabled(),
                processEntity.isStepLogsEnabled(),
                processEntity.isDebugLogEnabled(),
                processEntity.getSteps()
        );

        cache.put(processEntity.getId(), processCache);
        // Name entries are only ever added here, so a renamed process keeps its old name mapped to
        // the same ID.
        hazelcastInstance.getMap("process-name-cache").put(processEntity.getName(), processEntity.getId());

        return Optional.of(processCache);
    }
}
