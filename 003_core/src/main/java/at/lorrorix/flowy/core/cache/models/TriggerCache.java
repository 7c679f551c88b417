/*
 * Holds the fields every cached trigger adds to AbstractCache's id, name and dates, all set once
 * in the constructor. Equality compares only these fields, because callSuper is false.
 */
package at.lorrorix.flowy.core.cache.models;

import at.lorrorix.flowy.core.enums.ActiveStatus;

import java.time.OffsetDateTime;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Fields shared by every cached trigger. An empty instanceIds set means the trigger runs on every
 * instance.
 */
@Getter
@EqualsAndHashCode(callSuper = false)
public abstract class TriggerCache extends AbstractCache {

    private final ActiveStatus status;

    private final String comment;

    private final short priority;

    private final Set<String> instanceIds;

    /**
     * Protected, so only subclasses construct it; modifiedOn comes before name here, unlike in
     * AbstractCache's constructor.
     */
    protected TriggerCache(final long id, final OffsetDateTime modifiedOn, final String name, final ActiveStatus status,
                           final String comment, final short priority, final Set<String> instanceIds) {
        super(id, name, modifiedOn);
        this.status = status;
        this.comment = comment;
        this.priority = priority;
        this.instanceIds = instanceIds;
    }
}
