package at.lorrorix.flowy.admin.features.history.models;

import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.history.enums.HistoryAction;

import com.fasterxml.jackson.annotation.JsonRawValue;

import java.time.Instant;
import java.util.Date;

import lombok.Getter;

/**
 * One row of the history list, built from a native query row in the order of its selected
 * columns: id, userId, action, resourceType, resource (the snapshot without files), createdOn. The
 * driver hands over the enum columns as text, the jsonb snapshot as JSON text and the timestamptz
 * as an Instant.
 */
@Getter
public class History {
    private final Long id;
    private final Long userId;
    private final HistoryAction action;
    private final ResourceType resourceType;
    /**
     * Already JSON, so it is written into the response as it is.
     */
    @JsonRawValue
    private final String resource;
    private final Date createdOn;

    public History(final Long id, final Long userId, final String action, final String resourceType, final String resource,
            final Instant createdOn) {
        this.id = id;
        this.userId = userId;
        this.action = HistoryAction.valueOf(action);
        this.resourceType = ResourceType.valueOf(resourceType);
        this.resource = resource;
        this.createdOn = createdOn == null ? null : Date.from(createdOn);
    }
}
