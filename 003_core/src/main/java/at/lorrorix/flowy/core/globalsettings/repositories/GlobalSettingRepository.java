/*
 * Spring Data repository for GlobalSettingEntity, keyed by GlobalSettingType. It has a derived
 * finder and a bulk JPQL update.
 */
package at.lorrorix.flowy.core.globalsettings.repositories;

import at.lorrorix.flowy.core.enums.GlobalSettingType;
import at.lorrorix.flowy.core.globalsettings.entities.GlobalSettingEntity;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.util.Map;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * updateValues bypasses the persistence context, so an entity that is already loaded keeps its old
 * values. modifiedOn is set by the query itself, not by entity callbacks.
 */
public interface GlobalSettingRepository extends BaseRepository<GlobalSettingEntity> {

    /**
     * The Optional is empty when no setting of that type exists. More than one row of a type makes
     * the query fail.
     */
    Optional<GlobalSettingEntity> findByType(GlobalSettingType type);

    /**
     * Replaces the whole values map of the setting of the given type.
     */
    @Modifying
    @Transactional
    @Query("update GlobalSettingEntity g set g.values = ?1, g.modifiedOn = current_timestamp where g.type = ?2")
    void updateValues(Map<String, Object> values, GlobalSettingType type);
}
