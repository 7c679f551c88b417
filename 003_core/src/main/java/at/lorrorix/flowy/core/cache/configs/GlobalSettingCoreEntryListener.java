/*
 * Pushes updated global setting cache entries into local components. Frontend-type settings
 * replace the values held by the frontend setting manager, and every other type is passed whole to
 * the instance synchronizer. Only update events reach this listener, because it implements only
 * the update listener interface.
 */
package at.lorrorix.flowy.core.cache.configs;

import at.lorrorix.flowy.core.cache.models.GlobalSettingCache;
import at.lorrorix.flowy.core.enums.GlobalSettingType;
import at.lorrorix.flowy.core.globalsettings.InstanceGlobalSettingSynchronizer;
import at.lorrorix.flowy.core.globalsettings.components.FrontendGlobalSettingManager;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryUpdatedListener;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;

@RequiredArgsConstructor
public class GlobalSettingCoreEntryListener implements EntryUpdatedListener<Long, GlobalSettingCache> {

  private final FrontendGlobalSettingManager frontendGlobalSettingManager;
  private final InstanceGlobalSettingSynchronizer instanceGlobalSettingSynchronizer;

  @Override
  public void entryUpdated(final @NonNull EntryEvent<Long, GlobalSettingCache> entryEvent) {
    // The event value is the entry's new value after the update.
    final var globalSettingCache = entryEvent.getValue();

    // Putting the constant first keeps a null type from throwing; a null type falls through to the
    // synchronizer branch.
    if (GlobalSettingType.FRONTEND.equals(globalSettingCache.getType())) {
      frontendGlobalSettingManager.updateSettingValues(globalSettingCache.getValues());
    } else {
      instanceGlobalSettingSynchronizer.updateSetting(globalSettingCache);
    }
  }
}
