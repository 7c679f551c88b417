/*
 * Holds the processing setting for this instance. At startup it loads the setting from the setting
 * cache, using the instance id as the name and INSTANCE_PROCESSING as the type. If that entry is
 * missing or inactive, it falls back to the shared entry named DEFAULT PROCESSING. If that entry
 * is also missing or inactive, it uses a new InstanceProcessingSetting with its Java defaults.
 * updateSetting replaces the held value from a raw map, and the getter always returns the latest
 * replacement. Every path converts a values map into the setting type with the ObjectMapper.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.cache.services.SettingCoreCacheService;
import at.lorrorix.flowy.core.components.InstanceSettingSynchronizer;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.SettingType;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.models.settings.InstanceProcessingSetting;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Slf4j
@Component
public final class InstanceSettingManager implements InstanceSettingSynchronizer {

  private static final String DEFAULT_PROCESSING_SETTING_NAME = "DEFAULT PROCESSING";
  private final ObjectMapper objectMapper;
  private final SettingCoreCacheService settingCoreCacheService;
  private final InstanceIdManager instanceIdManager;

  /**
   * This field is replaced as a whole and never mutated. It is null until init has run.
   */
  @Getter
  private InstanceProcessingSetting instanceProcessingSetting;

  @PostConstruct
  private void init() {

    final var settingOptional =
        settingCoreCacheService.getByNameAndType(instanceIdManager.getInstanceId(), SettingType.INSTANCE_PROCESSING);

    if (settingOptional.isEmpty()) {
      log.warn(
          "Setting [{}] was not found. [{}] setting will be applied",
          instanceIdManager.getInstanceId(),
          DEFAULT_PROCESSING_SETTING_NAME);
      applyDefaultSetting();
    } else {
      final var setting = settingOptional.get();
      // Only INACTIVE causes the fallback. Any other status, including null, uses the instance's
      // own values.
      if (ActiveStatus.INACTIVE.equals(setting.getStatus())) {
        log.warn(
            "Setting [{}] was disabled. [{}] setting will be applied",
            instanceIdManager.getInstanceId(),
            DEFAULT_PROCESSING_SETTING_NAME);
        applyDefaultSetting();
        // This return is needed because otherwise execution would reach the conversion below and
        // overwrite the default that was just applied.
        return;
      }
      instanceProcessingSetting = objectMapper.convertValue(setting.getValues(), InstanceProcessingSetting.class);
    }
  }

  @Override
  public void updateSetting(final @NonNull Map<String, Object> values) {
    // There is no cache lookup and no status check here. The map is converted directly, so any
    // field it lacks takes the value that convertValue leaves for it.
    instanceProcessingSetting = objectMapper.convertValue(values, InstanceProcessingSetting.class);
  }

  @Override
  public void applyDefaultSetting() {

    final var settingOptional = settingCoreCacheService.getByNameAndType(
        DEFAULT_PROCESSING_SETTING_NAME,
        SettingType.INSTANCE_PROCESSING);

    // This is the last fallback, so the field is never left null after init, even when the cache
    // has neither entry.
    if (settingOptional.isEmpty()) {
      log.warn(
          "Setting [{}] was not found. Default java values will be applied",
          DEFAULT_PROCESSING_SETTING_NAME);
      instanceProcessingSetting = new InstanceProcessingSetting();
      return;
    }

    final var setting = settingOptional.get();
    if (ActiveStatus.INACTIVE.equals(setting.getStatus())) {
      log.warn(
          "Setting [{}] was disabled. Default java values will be applied",
          DEFAULT_PROCESSING_SETTING_NAME);
      instanceProcessingSetting = new InstanceProcessingSetting();
      return;
    }

    instanceProcessingSetting = objectMapper.convertValue(setting.getValues(), InstanceProcessingSetting.class);
  }

}
