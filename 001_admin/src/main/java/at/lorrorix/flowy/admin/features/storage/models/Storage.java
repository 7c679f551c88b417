/*
 * Read-only view of a stored key entry for the admin API, copied field by field from a
 * StorageEntity, with its owning process flattened to an id and a name and without the stored
 * value.
 */
package at.lorrorix.flowy.admin.features.storage.models;

import at.lorrorix.flowy.admin.annotations.OrderExclude;
import at.lorrorix.flowy.core.entities.StorageEntity;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Storage {

    private final long id;

    @OrderExclude
    private final long processId;

    private final String processName;

    private final String key;

    private final OffsetDateTime expireOn;

    private final OffsetDateTime createdOn;

    private final OffsetDateTime modifiedOn;


    /**
     * Calls getProcess() twice, so the entity must have a non-null process or this throws
     * NullPointerException.
     */
    public Storage(final StorageEntity storageEntity) {
        id = storageEntity.getId();
        processId = storageEntity.getProcess().getId();
        processName = storageEntity.getProcess().getName();
        key = storageEntity.getKey();
        expireOn = storageEntity.getExpireOn();
        createdOn = storageEntity.getCreatedOn();
        modifiedOn = storageEntity.getModifiedOn();
    }
}
