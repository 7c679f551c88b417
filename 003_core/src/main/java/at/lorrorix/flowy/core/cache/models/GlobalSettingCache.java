/*
 * Cluster-cached global setting: an id, a modification time, a setting type and its key-value map.
 */
package at.lorrorix.flowy.core.cache.models;

import at.lorrorix.flowy.core.enums.GlobalSettingType;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.Getter;

import org.springframework.lang.NonNull;

@Getter
public class GlobalSettingCache extends AbstractCache {

    private final GlobalSettingType type;
    private final Map<String, Object> values;

    public GlobalSettingCache(
            final long id,
            @NonNull final OffsetDateTime modifiedOn,
            @NonNull final GlobalSettingType type,
            @NonNull final Map<String, Object> values
    ) {
        // Global settings carry no name, so getName always returns null for this type.
        super(id, null, modifiedOn);
        this.type = type;
        this.values = values;
    }
}
