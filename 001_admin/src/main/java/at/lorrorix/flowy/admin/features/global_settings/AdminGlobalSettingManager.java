/*
 * Holds this instance's copy of the ADMIN global setting values. It loads them from the core
 * settings cache once after construction and replaces them whenever updateSetting receives an
 * ADMIN entry. The same object is served by the typed getter and, as InstanceGlobalSettingValues,
 * by getCommonValues.
 */
package at.lorrorix.flowy.admin.features.global_settings;

import at.lorrorix.flowy.admin.features.global_settings.models.AdminGlobalSettingValues;
import at.lorrorix.flowy.core.cache.models.GlobalSettingCache;
import at.lorrorix.flowy.core.cache.services.GlobalSettingCoreCacheService;
import at.lorrorix.flowy.core.enums.GlobalSettingType;
import at.lorrorix.flowy.core.globalsettings.InstanceGlobalSettingAccessor;
import at.lorrorix.flowy.core.globalsettings.InstanceGlobalSettingSynchronizer;
import at.lorrorix.flowy.core.globalsettings.models.InstanceGlobalSettingValues;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class AdminGlobalSettingManager implements InstanceGlobalSettingAccessor, InstanceGlobalSettingSynchronizer {
    private final GlobalSettingCoreCacheService globalSettingCoreCacheService;
    private final ObjectMapper objectMapper;
    @Getter
    private AdminGlobalSettingValues values;

    @PostConstruct
    private void sync() {
        // If the cache holds no ADMIN entry at startup, nothing is set and getCommonValues returns
        // null until a later update arrives.
        globalSettingCoreCacheService.get(GlobalSettingType.ADMIN).ifPresent(this::updateSetting);
    }

    @Override
    public InstanceGlobalSettingValues getCommonValues() {
        return values;
    }

    public void updateSetting(@NonNull final GlobalSettingCache globalSettingCache) {
        // Entries of any other type are ignored, so callers may pass every setting change here
        // unfiltered.
        if (GlobalSettingType.ADMIN.equals(globalSettingCache.getType())) {
            values = objectMapper.convertValue(globalSettingCache.getValues(), new TypeReference<>() {
            });
        }
    }
}
