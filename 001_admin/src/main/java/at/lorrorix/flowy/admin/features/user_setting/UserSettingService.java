/*
 * Keeps one settings map per user. save merges new values into the stored row inside a
 * transaction, findAll returns the whole map, and filterByKey narrows that map to one key.
 */
package at.lorrorix.flowy.admin.features.user_setting;

import at.lorrorix.flowy.core.entities.UserSettingEntity;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.val;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Service
class UserSettingService {

    private final UserSettingAdminRepository userSettingRepository;

    @Transactional
    public void save(final long userId, final Map<String, Object> settings) {
        // A missing row is replaced by a new entity, and setUserId below ties it to the user
        // before it is saved.
        val userSettingEntity = userSettingRepository
                .findByUserId(userId)
                .orElseGet(UserSettingEntity::new);
        settings.forEach((key, value) -> userSettingEntity.getSettings().put(key, value));
        userSettingEntity.setUserId(userId);
        userSettingRepository.save(userSettingEntity);
    }

    Map<String, Object> findAll(final long userId) {
        val userSettingOptional = userSettingRepository.findByUserId(userId);
        // With no row the result is an immutable empty map; otherwise it is the entity's own
        // settings map.
        return userSettingOptional.isPresent() ? userSettingOptional.get().getSettings() : Map.of();
    }

    /**
     * For example, stored {theme=dark, lang=en} with key lang gives {lang=en}, and an unknown key
     * gives an empty map.
     */
    Map<String, Object> filterByKey(final long userId, final String key) {
        // The result is collected into a HashMap, so a stored key whose value is null is returned
        // as well.
        return findAll(userId)
                .entrySet()
                .stream()
                .filter(x -> key.equals(x.getKey()))
                .collect(HashMap<String, Object>::new, (m, e) -> m.put(e.getKey(), e.getValue()), HashMap::putAll);
    }
}
