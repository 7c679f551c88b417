package at.lorrorix.flowy.processing.cache.services;

import at.lorrorix.flowy.core.cache.models.TriggerRestCache;
import at.lorrorix.flowy.core.enums.ActiveStatus;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class TriggerRestCacheService {

    private final HazelcastInstance hazelcastInstance;

    /**
     * Get list of active {@link TriggerRestCache} from cache by instance ID. If a {@link TriggerRestCache} has no instance IDs specified, it is
     * returned. Else,  it has to contain the provided instanceId in its own instanceIds.
     *
     * @param instanceId {@link String}, not null
     * @return {@link List} of {@link TriggerRestCache} not null
     */
    @NonNull
    public List<TriggerRestCache> get(@NonNull final String instanceId) {
        // Scans every cached REST trigger on each call, and inactive triggers are never returned.
        final IMap<Object, Object> cache = hazelcastInstance.getMap("trigger-rest-cache");

        return cache.values().stream()
                .map(TriggerRestCache.class::cast)
                .filter(tr -> ActiveStatus.ACTIVE.equals(tr.getStatus()))
                .filter(tr -> {
                    // An empty instance ID list means the trigger applies to every instance. For
                    // example, IDs [] match "node-1", but IDs ["node-2"] do not.
                    if (tr.getInstanceIds().isEmpty()) {
                        return true;
                    }

                    return tr.getInstanceIds().contains(instanceId);
                })
                .toList();
    }
}
