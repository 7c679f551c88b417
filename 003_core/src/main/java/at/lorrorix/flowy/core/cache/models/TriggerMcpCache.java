/*
 * Caches an MCP trigger: the shared TriggerCache fields plus a url and a list of tools. Unlike the
 * other trigger caches it carries no process id and has no setters, so its own fields are fixed at
 * construction.
 */
package at.lorrorix.flowy.core.cache.models;

import at.lorrorix.flowy.core.entities.TriggerInstanceEntity;
import at.lorrorix.flowy.core.entities.TriggerMcpEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.trigger_mcp.TriggerMcpTool;

import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public final class TriggerMcpCache extends TriggerCache {

    private final String url;
    /**
     * Kept as a List, so tool order and any repeated entries survive, unlike the instance ids,
     * which are collected into a set.
     */
    private final List<TriggerMcpTool> tools;

    public TriggerMcpCache(final long id, final OffsetDateTime modifiedOn, final String name, final ActiveStatus status, final String comment, final short priority,
                           final Set<String> instanceIds,
                           final String url, final List<TriggerMcpTool> tools) {
        super(id, modifiedOn, name, status, comment, priority, instanceIds);

        this.url = url;
        this.tools = tools;
    }

    public TriggerMcpCache(@NotNull final TriggerMcpEntity triggerMcpEntity) {
        // The entity's instance rows are reduced to their distinct instance ids; the entity and
        // its instances collection must be non-null.
        super(triggerMcpEntity.getId(), triggerMcpEntity.getModifiedOn(), triggerMcpEntity.getName(),
          triggerMcpEntity.getStatus(), triggerMcpEntity.getComment(), triggerMcpEntity.getPriority(),
          triggerMcpEntity.getInstances().stream().map(TriggerInstanceEntity::getInstanceId).collect(Collectors.toSet()));
        this.url = triggerMcpEntity.getUrl();
        this.tools = triggerMcpEntity.getTools();
    }



}
