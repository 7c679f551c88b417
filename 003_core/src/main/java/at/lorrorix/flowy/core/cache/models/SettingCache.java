/*
 * Cached setting with a status, a type and a key-value map of its values.
 */
package at.lorrorix.flowy.core.cache.models;

import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.SettingType;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Map;

import lombok.Getter;

import org.springframework.lang.NonNull;

@Getter
public class SettingCache extends AbstractCache {

    private final ActiveStatus status;

    private final SettingType type;

    private final Map<String, Object> values;

    public SettingCache(
            final long id,
            @NonNull final OffsetDateTime modifiedOn,
            @NonNull final String name,
            @NonNull final ActiveStatus status,
            @NonNull final SettingType type,
            @NonNull final Map<String, Object> values
    ) {
        // Re-expresses modifiedOn at the offset of the JVM's default zone while keeping the same
        // instant, so 12:00+02:00 on a JVM in a UTC zone is stored as 10:00Z.
        // ProcessCredentialCache and TextTemplateCache keep the caller's offset instead.
        super(
                id,
                name,
                modifiedOn.toInstant().atZone(ZoneId.systemDefault()).toOffsetDateTime()
        );
        this.status = status;
        this.type = type;
        this.values = values;
    }
}
