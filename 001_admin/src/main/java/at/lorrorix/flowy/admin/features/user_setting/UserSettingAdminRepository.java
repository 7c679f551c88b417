/*
 * Repository for settings rows keyed by user id; the service reads, creates and merges one row per
 * user through findByUserId.
 */
package at.lorrorix.flowy.admin.features.user_setting;

import at.lorrorix.flowy.core.entities.UserSettingEntity;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.util.Optional;

public interface UserSettingAdminRepository extends BaseRepository<UserSettingEntity> {

    Optional<UserSettingEntity> findByUserId(long userId);

    void deleteByUserId(long userId);
}
