/*
 * Holds this instance's processing global settings as a typed object converted from the raw values
 * of a cached setting. After dependency injection, sync reads the PROCESSING entry from the core
 * cache service and passes it to updateSetting. updateSetting is also the public synchronizer
 * entry point. getValues and getCommonValues both return the same field.
 */
package at.lorrorix.flowy.processing.globalsettings;

import at.lorrorix.flowy.core.cache.models.GlobalSettingCache;
import at.lorrorix.flowy.core.cache.services.GlobalSettingCoreCacheService;
import at.lorrorix.flowy.core.enums.GlobalSettingType;
import at.lorrorix.flowy.core.globalsettings.InstanceGlobalSettingAccessor;
import at.lorrorix.flowy.core.globalsettings.InstanceGlobalSettingSynchronizer;
import at.lorrorix.flowy.core.globalsettings.models.InstanceGlobalSettingValues;
import at.lorrorix.flowy.core.globalsettings.models.ProcessingGlobalSettingValues;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ProcessingGlobalSettingManager implements InstanceGlobalSettingAccessor, InstanceGlobalSettingSynchronizer {

    private final GlobalSettingCoreCacheService globalSettingCoreCacheService;

    private final ObjectMapper objectMapper;

    /**
     * Stays null until a PROCESSING setting has been applied, which happens only if the cache has
     * one at startup or updateSetting receives one.
     */
    @Getter
    private ProcessingGlobalSettingValues values;

    @PostConstruct
    private void sync() {
        globalSettingCoreCacheService.get(GlobalSettingType.PROCESSING)
            .ifPresent(this::updateSetting);
    }

    @Override
    public InstanceGlobalSettingValues getCommonValues() {
        return this.values;
    }

    @Override
    public void updateSetting(@NonNull GlobalSettingCache globalSetting) {
        // Settings of any other type are ignored, so the stored values change only for PROCESSING
        // entries.
        if (GlobalSettingType.PROCESSING.equals(globalSetting.getType())) {
            // The empty TypeReference takes its type argument from the assignment target, so
            // Jackson maps the raw values onto ProcessingGlobalSettingValues.
            this.values = objectMapper.convertValue(globalSetting.getValues(), new TypeReference<>() {});
        }
    }

}
