/*
 * Turns a REST trigger, given either as an entity or as single values, into fixed fields for the
 * cache. The entity constructor copies everything, including the modification date and comment,
 * and reduces the linked instances and process to their ids. The value constructor leaves
 * modification date and comment null. Equality includes TriggerCache's fields, since callSuper is
 * true.
 */
package at.lorrorix.flowy.core.cache.models;

import at.lorrorix.flowy.core.entities.TriggerInstanceEntity;
import at.lorrorix.flowy.core.entities.TriggerRestEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.RequestMethodType;

import jakarta.validation.constraints.NotNull;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Cached REST trigger, looked up by url and method for each incoming request.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public final class TriggerRestCache extends TriggerCache {

    private final Long processId;
    private final String url;
    private final RequestMethodType method;
    /**
     * Nullable and copied as given; no default is applied here.
     */
    private final Integer maxRequestSize;
    /**
     * A null input counts as false in both constructors.
     */
    private final boolean basicAccessAuthentication;
    private final boolean logFaultyRequest;

    /**
     * Without modification date and comment, which the REST trigger lookup does not need.
     */
    public TriggerRestCache(final long id, final String name, final ActiveStatus status, final Long processId, final short priority,
                            final Set<String> instanceIds, final String url, final RequestMethodType method,
                            final Integer maxRequestSize, final Boolean basicAccessAuthentication, final boolean logFaultyRequest) {
        // cachedOn is still stamped at construction, even though modifiedOn is null.
        super(id, null, name, status, null, priority, instanceIds);
        this.processId = processId;
        this.url = url;
        this.method = method;
        this.maxRequestSize = maxRequestSize;
        // Boolean.TRUE.equals maps null to false instead of failing on unboxing.
        this.basicAccessAuthentication = Boolean.TRUE.equals(basicAccessAuthentication);
        this.logFaultyRequest = logFaultyRequest;
    }

    public TriggerRestCache(@NotNull final TriggerRestEntity triggerRestEntity) {
        // Instance ids go into a set, so duplicates collapse; a trigger without instances gets an
        // empty set, which TriggerCache reads as running on every instance.
        super(triggerRestEntity.getId(), triggerRestEntity.getModifiedOn(), triggerRestEntity.getName(), triggerRestEntity.getStatus(),
          triggerRestEntity.getComment(), triggerRestEntity.getPriority(),
          triggerRestEntity.getInstances().stream().map(TriggerInstanceEntity::getInstanceId).collect(Collectors.toSet()));
        // Null when no process is linked.
        this.processId = triggerRestEntity.getProcess() == null ? null : triggerRestEntity.getProcess().getId();
        this.url = triggerRestEntity.getUrl();
        this.method = triggerRestEntity.getMethod();
        this.maxRequestSize = triggerRestEntity.getMaxRequestSize();
        // A null entity value becomes false, the same rule as in the value constructor.
        this.basicAccessAuthentication = Boolean.TRUE.equals(triggerRestEntity.getBasicAccessAuthentication());
        this.logFaultyRequest = triggerRestEntity.isLogFaultyRequest();
    }
}
