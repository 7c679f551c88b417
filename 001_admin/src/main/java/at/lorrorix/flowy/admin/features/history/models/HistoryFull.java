package at.lorrorix.flowy.admin.features.history.models;

import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.history.entities.HistoryEntity;
import at.lorrorix.flowy.core.history.enums.HistoryAction;

import java.util.Date;
import java.util.Map;

import lombok.Getter;

/**
 * One history entry with the whole stored snapshot of the resource, files included.
 */
@Getter
public class HistoryFull {
    private final Long id;
    private final Long userId;
    private final HistoryAction action;
    private final Long resourceId;
    private final ResourceType resourceType;
    private final String resourceName;
    private final Map<String, Object> resource;
    private final Date createdOn;

    public HistoryFull(final HistoryEntity entity) {
        this.id = entity.getId();
        // The user is null once deleted; the id of a lazy user is read without loading it.
        this.userId = entity.getUser() == null ? null : entity.getUser().getId();
        this.action = entity.getAction();
        this.resourceId = entity.getResourceId();
        this.resourceType = entity.getResourceType();
        this.resourceName = entity.getResourceName();
        this.resource = entity.getResource();
        this.createdOn = entity.getCreatedOn();
    }
}
