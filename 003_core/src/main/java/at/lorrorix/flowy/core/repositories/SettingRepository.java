/*
 * Setting lookups by name and type, and a loader of cache entries for settings outside a given id
 * set.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.cache.models.SettingCache;
import at.lorrorix.flowy.core.entities.SettingEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SettingType;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.Query;

public interface SettingRepository extends ResourceRepository<SettingEntity> {

    /**
     * Matches only when both the name and the setting type agree.
     */
    Optional<SettingEntity> findByNameAndType(final String name, final SettingType type);

    /**
     * Builds SettingCache objects inside the query, reading id, modifiedOn, name, status, type and
     * values of every setting whose id is not in the set.
     */
    @Query("""
            select new at.lorrorix.flowy.core.cache.models.SettingCache(s.id, s.modifiedOn, s.name, s.status, s.type, s.values)
            from SettingEntity s
            where s.id not in ?1""")
    List<SettingCache> findNotInIds(final Set<?> ids);

    @Override
    default ResourceType getType() {
        return ResourceType.SETTING;
    }
}
