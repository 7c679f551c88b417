/*
 * Serializable base holding the id, name and modification time for the cache models.
 */
package at.lorrorix.flowy.core.cache.models;

import java.io.Serializable;
import java.time.OffsetDateTime;

import lombok.Getter;

@Getter
public abstract class AbstractCache implements Cache, Serializable {

    private final long id;

    private final String name;

    private final OffsetDateTime modifiedOn;

    /**
     * Set when the object is constructed. Under Java serialization a deserialized copy keeps this
     * value instead of taking a new time.
     */
    private final OffsetDateTime cachedOn = OffsetDateTime.now();

    public AbstractCache(
            final long id,
            final String name,
            final OffsetDateTime modifiedOn
    ) {
        this.id = id;
        this.name = name;
        this.modifiedOn = modifiedOn;
    }
}
