/*
 * Fills the Hazelcast map "trigger-mcp-cache" with the active MCP triggers the repository returns
 * for this instance's id that are not cached yet, wrapping each one in a TriggerMcpCache under its
 * id.
 */
package at.lorrorix.flowy.core.cache.services;

import at.lorrorix.flowy.core.cache.models.TriggerMcpCache;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.repositories.TriggerMcpRepository;

import com.hazelcast.core.HazelcastInstance;

import jakarta.transaction.Transactional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class TriggerMcpCacheCoreService {
    private final TriggerMcpRepository triggerMcpRepository;
    private final InstanceIdManager instanceIdManager;
    private final HazelcastInstance hazelcastInstance;

    /**
     * When called through the Spring proxy, the query and every TriggerMcpCache construction run
     * in one transaction, so the entities stay attached while the cache objects are built from
     * them.
     */
    @Transactional
    public void init() {
        final var cache = hazelcastInstance.<Long, TriggerMcpCache>getMap("trigger-mcp-cache");
        final var triggerMcps = triggerMcpRepository.findActiveByInstanceIdAndNotInId(
                instanceIdManager.getInstanceId(),
                cache.keySet()
        );
        triggerMcps.forEach(triggerMcp -> cache.put(triggerMcp.getId(), new TriggerMcpCache(triggerMcp)));
    }
}
