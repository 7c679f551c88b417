/*
 * Holds the admin instance's settings object, resolved once at startup through a fallback chain in
 * the setting cache. It first looks up the INSTANCE_ADMIN setting named after this instance's id,
 * then the shared default-named one, and finally a bare new object. Each fallback is taken when
 * the looked-up setting is absent or marked INACTIVE. Raw value maps become the typed object
 * through Jackson's convertValue, and updateSetting later replaces the held object wholesale.
 */
package at.lorrorix.flowy.admin.components;

import at.lorrorix.flowy.core.cache.services.SettingCoreCacheService;
import at.lorrorix.flowy.core.components.InstanceSettingSynchronizer;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.SettingType;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.models.settings.InstanceAdminSetting;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
final class InstanceSettingManager implements InstanceSettingSynchronizer {

    private static final String DEFAULT_ADMIN_SETTING_NAME = "DEFAULT ADMIN";

    @Getter
    private InstanceAdminSetting instanceAdminSetting;

    private final ObjectMapper objectMapper;
    private final SettingCoreCacheService settingCoreCacheService;
    private final InstanceIdManager instanceIdManager;

    @PostConstruct
    private void init() {
        final var settingOptional = settingCoreCacheService
                .getByNameAndType(instanceIdManager.getInstanceId(), SettingType.INSTANCE_ADMIN);
        if (settingOptional.isEmpty()) {
            log.warn("Setting [{}] was not found. [{}] setting will be applied",
                    instanceIdManager.getInstanceId(), DEFAULT_ADMIN_SETTING_NAME);

            applyDefaultSetting();
        } else {
            final var setting = settingOptional.get();
            // A null status does not equal INACTIVE, so a setting without a status is used as
            // active.
            if (ActiveStatus.INACTIVE.equals(setting.getStatus())) {
                log.warn("Setting [{}] was disabled. [{}] setting will be applied",
                        instanceIdManager.getInstanceId(), DEFAULT_ADMIN_SETTING_NAME);

                applyDefaultSetting();
                // Returning here keeps the conversion below from overwriting the default just
                // applied.
                return;
            }

            instanceAdminSetting = objectMapper.convertValue(setting.getValues(), InstanceAdminSetting.class);
        }
    }

    @Override
    public void updateSetting(@NonNull final Map<String, Object> values) {
        // Builds a fresh object rather than merging, so keys missing from the map take the values
        // a new InstanceAdminSetting starts with, not the previous ones.
        instanceAdminSetting = objectMapper.convertValue(values, InstanceAdminSetting.class);
    }

    @Override
    public void applyDefaultSetting() {
        final var settingOptional = settingCoreCacheService.getByNameAndType(
                DEFAULT_ADMIN_SETTING_NAME,
                SettingType.INSTANCE_ADMIN);
        if (settingOptional.isEmpty()) {
            log.warn("Setting [{}] was not found. Default java values will be applied", DEFAULT_ADMIN_SETTING_NAME);

            // Falls back to whatever field values InstanceAdminSetting declares itself.
            instanceAdminSetting = new InstanceAdminSetting();
            return;
        }

        final var setting = settingOptional.get();
        if (ActiveStatus.INACTIVE.equals(setting.getStatus())) {
            log.warn("Setting [{}] was disabled. Default java values will be applied",
                    DEFAULT_ADMIN_SETTING_NAME);
            instanceAdminSetting = new InstanceAdminSetting();
            return;
        }

        instanceAdminSetting = objectMapper.convertValue(setting.getValues(), InstanceAdminSetting.class);
    }

}
