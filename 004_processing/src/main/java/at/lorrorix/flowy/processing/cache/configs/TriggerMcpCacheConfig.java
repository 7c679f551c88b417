/*
 * Mirrors the cluster map of MCP triggers into the MCP trigger manager. It subscribes with values
 * included, syncs the manager with the entries already present, and then initialises the core MCP
 * trigger cache.
 */
package at.lorrorix.flowy.processing.cache.configs;

import at.lorrorix.flowy.core.cache.models.TriggerMcpCache;
import at.lorrorix.flowy.core.cache.services.TriggerMcpCacheCoreService;
import at.lorrorix.flowy.processing.cache.listeners.TriggerMcpEntryListener;
import at.lorrorix.flowy.processing.components.McpTriggerManager;

import com.hazelcast.core.HazelcastInstance;

import jakarta.annotation.PostConstruct;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class TriggerMcpCacheConfig {

    private final HazelcastInstance hazelcastInstance;
    private final McpTriggerManager mcpTriggerManager;
    private final TriggerMcpCacheCoreService triggerMcpCacheCoreService;

    @PostConstruct
    public void init() {
        final var cache = hazelcastInstance.getMap("trigger-mcp-cache");
        // The subscription comes before the snapshot, so changes made while the snapshot is read
        // are still delivered.
        cache.addEntryListener(new TriggerMcpEntryListener(mcpTriggerManager), true);
        // Each value must be a TriggerMcpCache or the cast throws during startup.
        mcpTriggerManager.syncCache(cache.values().stream().map(TriggerMcpCache.class::cast).toList());

        triggerMcpCacheCoreService.init();
    }
}
