/*
 * Reads and updates global setting rows and keeps the settings cache in step with updates. Listing
 * returns rows without values, reading by id returns the stored values map as is, and the basic
 * view converts the FRONTEND row's values and keeps three fields. An update looks the row up by
 * type, replaces its values map and puts the new state into GlobalSettingCacheService.
 */
package at.lorrorix.flowy.admin.features.global_settings;

import at.lorrorix.flowy.admin.cache.services.GlobalSettingCacheService;
import at.lorrorix.flowy.admin.features.global_settings.models.GlobalSetting;
import at.lorrorix.flowy.admin.features.global_settings.models.GlobalSettingBasic;
import at.lorrorix.flowy.admin.features.global_settings.models.GlobalSettingFull;
import at.lorrorix.flowy.admin.features.global_settings.requests.GlobalSettingRequest;
import at.lorrorix.flowy.admin.features.global_settings.requests.GlobalSettingSearchRequest;
import at.lorrorix.flowy.core.cache.models.GlobalSettingCache;
import at.lorrorix.flowy.core.enums.GlobalSettingType;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.globalsettings.entities.GlobalSettingEntity;
import at.lorrorix.flowy.core.globalsettings.models.FrontendGlobalSettingValues;
import at.lorrorix.flowy.core.globalsettings.repositories.GlobalSettingRepository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Transactional
@Service
class GlobalSettingService {
    private final GlobalSettingRepository globalSettingRepository;
    private final CustomGlobalSettingRepository customGlobalSettingRepository;
    private final GlobalSettingCacheService globalSettingCacheService;
    private final ObjectMapper objectMapper;

    List<GlobalSetting> list(GlobalSettingSearchRequest request) {
        return customGlobalSettingRepository.find(request);
    }

    GlobalSettingBasic getBasic() {
        return globalSettingRepository.findByType(GlobalSettingType.FRONTEND)
                .map(frontendSetting -> {
                    // The stored values are a map; Jackson converts it into
                    // FrontendGlobalSettingValues by matching map keys to that class's properties.
                    FrontendGlobalSettingValues values = objectMapper.convertValue(frontendSetting.getValues(), new TypeReference<>() {
                    });

                    return new GlobalSettingBasic(values.getBaseUrlRest(), values.getDefaultLocale(), values.getEnvironmentName());
                })
                .orElseThrow(() -> new HttpNotFoundException("FRONTEND SETTING was not found"));
    }

    GlobalSettingFull findById(long id) {
        return globalSettingRepository.findById(id)
                .map(globalSetting -> new GlobalSettingFull(globalSetting.getId(),
                        globalSetting.getType(),
                        globalSetting.getValues(),
                        globalSetting.getModifiedOn()))
                .orElseThrow(() -> new HttpNotFoundException("GLOBAL_SETTING #%s was not found".formatted(id)));
    }

    <T> GlobalSettingFull update(GlobalSettingType type, GlobalSettingRequest<T> request) {
        // findByType returns an Optional, so a type maps to at most one row; a type with no row
        // yields not found and nothing is cached.
        GlobalSettingEntity entity = globalSettingRepository.findByType(type)
                .orElseThrow(() -> new HttpNotFoundException("GLOBAL_SETTING with type %s was not found".formatted(type)));

        // The typed request values are turned back into a generic map, so the entity stores the
        // same map form for every setting type.
        Map<String, Object> convertedValues = objectMapper.convertValue(request.getValues(), new TypeReference<>() {
        });
        // Replaces the map as a whole rather than merging it into the old values.
        entity.setValues(convertedValues);

        // The cache entry is built from the entity after the change, so cache readers get the new
        // values.
        globalSettingCacheService.put(new GlobalSettingCache(entity.getId(), entity.getModifiedOn(), entity.getType(), entity.getValues()));
        return new GlobalSettingFull(entity.getId(), entity.getType(), entity.getValues(), entity.getModifiedOn());
    }
}
