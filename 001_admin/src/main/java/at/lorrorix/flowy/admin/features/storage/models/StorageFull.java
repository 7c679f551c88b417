/*
 * Adds the stored value, read from the entity's value wrapper, to the fields Storage copies first.
 */
package at.lorrorix.flowy.admin.features.storage.models;

import at.lorrorix.flowy.core.entities.StorageEntity;

import lombok.Getter;

@Getter
public final class StorageFull extends Storage {

    private final Object value;


    public StorageFull(final StorageEntity storageEntity) {
        super(storageEntity);
        value = storageEntity.getValueWrapper().getValue();
    }
}
