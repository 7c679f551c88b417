/*
 * Re-applies this instance's processing settings whenever its own entry in the shared Long-keyed
 * setting map is added, updated or removed. An entry counts only if its name equals the instance
 * ID and its type is INSTANCE_PROCESSING; events for other instances or types are ignored. The
 * executors update runs only after the settings have been replaced, either with the entry's values
 * or with the defaults.
 */
package at.lorrorix.flowy.processing.cache.listeners;

import at.lorrorix.flowy.core.cache.models.SettingCache;
import at.lorrorix.flowy.core.components.ExecutorsUpdater;
import at.lorrorix.flowy.core.components.InstanceSettingSynchronizer;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.SettingType;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;

@RequiredArgsConstructor
public class SettingEntryListener implements
    EntryAddedListener<Long, SettingCache>,
    EntryUpdatedListener<Long, SettingCache>,
    EntryRemovedListener<Long, SettingCache> {

  private final InstanceSettingSynchronizer instanceSettingSynchronizer;
  private final InstanceIdManager instanceIdManager;
  private final ExecutorsUpdater executorsUpdater;

  @Override
  public void entryAdded(@NonNull final EntryEvent<Long, SettingCache> event) {
    final var settingCache = event.getValue();
    // An inactive entry that is added changes nothing, unlike an update to inactive, which falls
    // back to the defaults. For example, with instance ID node-a, an added ACTIVE entry named
    // node-b is skipped.
    if (instanceIdManager.getInstanceId().equals(settingCache.getName())
            && SettingType.INSTANCE_PROCESSING.equals(settingCache.getType())
            && ActiveStatus.ACTIVE.equals(settingCache.getStatus())
    ) {
      instanceSettingSynchronizer.updateSetting(settingCache.getValues());
      executorsUpdater.update();
    }
  }

  @Override
  public void entryUpdated(@NonNull final EntryEvent<Long, SettingCache> event) {
    final var settingCache = event.getValue();
    if (instanceIdManager.getInstanceId().equals(settingCache.getName())
            && SettingType.INSTANCE_PROCESSING.equals(settingCache.getType())
    ) {
      if (ActiveStatus.ACTIVE.equals(settingCache.getStatus())) {
        instanceSettingSynchronizer.updateSetting(settingCache.getValues());
      } else {
        instanceSettingSynchronizer.applyDefaultSetting();
      }
      executorsUpdater.update();
    }
  }

  @Override
  public void entryRemoved(@NonNull final EntryEvent<Long, SettingCache> event) {
    // removal events carry the removed entry as the old value
    final var settingCache = event.getValue() != null ? event.getValue() : event.getOldValue();
    if (instanceIdManager.getInstanceId().equals(settingCache.getName())
            && SettingType.INSTANCE_PROCESSING.equals(settingCache.getType())
    ) {
      // Removal restores the defaults whatever status the removed entry had.
      instanceSettingSynchronizer.applyDefaultSetting();
      executorsUpdater.update();
    }
  }
}
