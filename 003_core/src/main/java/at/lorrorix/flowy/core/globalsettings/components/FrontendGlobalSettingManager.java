/*
 * Keeps the frontend setting values in memory. They are filled from the global setting cache once
 * the bean is built, and replaced whenever updateSettingValues is called. Raw map values are
 * turned into the typed model by Jackson. When the environment name is missing, one is generated
 * from a random stored name plus a number and written back to the repository. If the cache has no
 * frontend setting, defaults with a generated name are used and nothing is persisted.
 */
package at.lorrorix.flowy.core.globalsettings.components;

import at.lorrorix.flowy.core.cache.services.GlobalSettingCoreCacheService;
import at.lorrorix.flowy.core.enums.GlobalSettingType;
import at.lorrorix.flowy.core.environment_name.EnvironmentNameRepository;
import at.lorrorix.flowy.core.globalsettings.models.FrontendGlobalSettingValues;
import at.lorrorix.flowy.core.globalsettings.repositories.GlobalSettingRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class FrontendGlobalSettingManager {

    private final GlobalSettingRepository globalSettingRepository;
    private final GlobalSettingCoreCacheService globalSettingCoreCacheService;
    private final EnvironmentNameRepository environmentNameRepository;
    private final ObjectMapper objectMapper;

    @Getter
    private FrontendGlobalSettingValues values;

    /**
     * Runs once after injection, so values stays null until this method finishes.
     */
    @PostConstruct
    private void sync() {
        final var settingOptional = globalSettingCoreCacheService.get(GlobalSettingType.FRONTEND);
        if (settingOptional.isPresent()) {
            updateSettingValues(settingOptional.get().getValues());
        } else {
            final var defaultFrontendValues = new FrontendGlobalSettingValues();
            defaultFrontendValues.setEnvironmentName(getEnvironmentName());
            this.values = defaultFrontendValues;
            log.warn("Frontend global settings not found. Default values applied");
        }
    }

    public void updateSettingValues(@NonNull final Map<String, Object> rawValues) {
        final var frontendValues = objectMapper.convertValue(rawValues, FrontendGlobalSettingValues.class);
        // A name is generated only when none is present, so a stored name stays the same across
        // restarts and later updates.
        if (frontendValues.getEnvironmentName() == null) {
            frontendValues.setEnvironmentName(getEnvironmentName());
            // Converting back to a Map stores the whole value set, including the new name, as the
            // FRONTEND values.
            globalSettingRepository.updateValues(objectMapper.convertValue(frontendValues, Map.class), GlobalSettingType.FRONTEND);
        }
        this.values = frontendValues;
    }

    // Random stored name with a numeric suffix (0-98)
    private String getEnvironmentName() {
        // Throws IllegalStateException if no name is stored, which also fails startup through
        // sync. For example, name "alpha" with draw 42 gives "alpha42".
        return environmentNameRepository.findRandomName()
            .orElseThrow(() -> new IllegalStateException("Environment name was not found"))
            .getName() + ThreadLocalRandom.current().nextInt(99);
    }

}
