package at.lorrorix.flowy.processing.cache.services;

import at.lorrorix.flowy.core.cache.models.TriggerMcpCache;
import at.lorrorix.flowy.core.enums.ActiveStatus;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class TriggerMcpCacheService {

    private final HazelcastInstance hazelcastInstance;

    /**
     * Get active {@link TriggerMcpCache} from cache by URL.
     *
     * @param url {@link String}, not null
     * @return {@link Optional} of {@link TriggerMcpCache}, not null
     */
    @NonNull
    public Optional<TriggerMcpCache> get(@NonNull final String url) {
        // Scans every cached MCP trigger on each call, and the URL must match exactly. If several
        // active triggers share a URL, the map's iteration order decides which one is returned.
        final IMap<Object, Object> cache = hazelcastInstance.getMap("trigger-mcp-cache");

        return cache.values().stream()
                .map(TriggerMcpCache.class::cast)
                .filter(tm -> ActiveStatus.ACTIVE.equals(tm.getStatus()))
                .filter(tm -> tm.getUrl().equals(url))
                .findFirst();
    }
}
