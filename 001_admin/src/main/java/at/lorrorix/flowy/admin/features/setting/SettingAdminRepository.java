/*
 * Spring Data repository for settings that adds a lookup of a setting's id and type by its name;
 * it yields an empty Optional when no setting matches.
 */
package at.lorrorix.flowy.admin.features.setting;

import at.lorrorix.flowy.admin.features.setting.models.SettingIdType;
import at.lorrorix.flowy.core.entities.SettingEntity;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.util.Optional;

public interface SettingAdminRepository extends BaseRepository<SettingEntity> {

  Optional<SettingIdType> findIdAndTypeByName(String name);

}
