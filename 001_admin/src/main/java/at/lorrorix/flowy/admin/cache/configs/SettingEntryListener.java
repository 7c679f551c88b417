/*
 * Applies cluster-wide setting cache changes to the local instance. Each event is filtered to
 * entries whose name equals this instance's id and whose type is INSTANCE_ADMIN; all other entries
 * are ignored. An active entry's values are pushed into InstanceSettingSynchronizer, while
 * deactivation or removal reverts the instance to its default setting.
 */
package at.lorrorix.flowy.admin.cache.configs;

import at.lorrorix.flowy.core.cache.models.SettingCache;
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

    /**
     * An added entry that is not active is ignored rather than reverting to defaults.
     */
    @Override
    public void entryAdded(@NonNull final EntryEvent<Long, SettingCache> event) {
        final var settingCache = event.getValue();
        // The instance id is the receiver of equals, so a null name simply fails the match.
        if (instanceIdManager.getInstanceId().equals(settingCache.getName())
                && SettingType.INSTANCE_ADMIN.equals(settingCache.getType())
                && ActiveStatus.ACTIVE.equals(settingCache.getStatus())) {
            instanceSettingSynchronizer.updateSetting(settingCache.getValues());
        }
    }

    @Override
    public void entryUpdated(final EntryEvent<Long, SettingCache> event) {
        final var settingCache = event.getValue();
        if (instanceIdManager.getInstanceId().equals(settingCache.getName())
                && SettingType.INSTANCE_ADMIN.equals(settingCache.getType())) {
            if (ActiveStatus.ACTIVE.equals(settingCache.getStatus())) {
                instanceSettingSynchronizer.updateSetting(settingCache.getValues());
            } else {
                instanceSettingSynchronizer.applyDefaultSetting();
            }
        }
    }

    /**
     * Only name and type are checked here, so removing an inactive matching entry also applies the
     * default.
     */
    @Override
    public void entryRemoved(final EntryEvent<Long, SettingCache> event) {
        // A removal event carries the removed entry as the old value; getValue() is null.
        final var settingCache = event.getOldValue();
        if (instanceIdManager.getInstanceId().equals(settingCache.getName())
                && SettingType.INSTANCE_ADMIN.equals(settingCache.getType())) {
            instanceSettingSynchronizer.applyDefaultSetting();
        }
    }

}
