/*
 * Reacts to updates of global-setting-cache entries by routing the new value by its type. Frontend
 * settings pass only their value map to FrontendGlobalSettingManager; all other types pass the
 * whole cache object to InstanceGlobalSettingSynchronizer. Additions and removals produce no call,
 * since only EntryUpdatedListener is implemented.
 */
package at.lorrorix.flowy.core.cache.listeners;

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
    public void entryUpdated(
            @NonNull final EntryEvent<Long, GlobalSettingCache> event
    ) {
        final var globalSettingCache = event.getValue();
        // Comparing from the constant keeps a null type from throwing; such an entry goes to the
        // else branch.
        if (GlobalSettingType.FRONTEND.equals(globalSettingCache.getType())) {
            frontendGlobalSettingManager.updateSettingValues(globalSettingCache.getValues());
        } else {
            instanceGlobalSettingSynchronizer.updateSetting(globalSettingCache);
        }
    }
}
