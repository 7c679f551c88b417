package at.lorrorix.flowy.admin.features.history.models;

import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.history.enums.HistoryAction;

import java.util.Date;

import lombok.Getter;

/**
 * One row of the history list, built from a native query row in the order of its selected
 * columns: id, userId, action, resourceType, resource (the snapshot without files), createdOn.
 */
@Getter
public class History {
    private final Long id;
    private final Long userId;
    private final HistoryAction action;
    private final ResourceType resourceType;
    private final Object resource;
    private final Date createdOn;

    public History(final Long id, final Long userId, final String action, final String resourceType, final Object resource,
            final Date createdOn) {
        this.id = id;
        this.userId = userId;
        this.action = HistoryAction.valueOf(action);
        this.resourceType = ResourceType.valueOf(resourceType);
        this.resource = resource;
        this.createdOn = createdOn;
    }
}
