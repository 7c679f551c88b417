/*
 * Copies the identifying data of a deletion from a HistoryEntity into a list row. The stored
 * snapshot is left out.
 */
package at.lorrorix.flowy.admin.features.history.models;

import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.history.entities.HistoryEntity;

import java.util.Date;

import lombok.Getter;

/**
 * A deletion in the history list: which resource was deleted, by whom and when, without the
 * snapshot.
 */
@Getter
public class HistoryDelete {
    private final Long id;
    private final Long userId;
    private final Long resourceId;
    private final ResourceType resourceType;
    private final String resourceName;
    private final Date createdOn;

    public HistoryDelete(final HistoryEntity entity) {
        this.id = entity.getId();
        // An entry without a user gives a null userId rather than a NullPointerException.
        this.userId = entity.getUser() == null ? null : entity.getUser().getId();
        this.resourceId = entity.getResourceId();
        this.resourceType = entity.getResourceType();
        this.resourceName = entity.getResourceName();
        // The date is passed on as the entity returns it.
        this.createdOn = entity.getCreatedOn();
    }
}
