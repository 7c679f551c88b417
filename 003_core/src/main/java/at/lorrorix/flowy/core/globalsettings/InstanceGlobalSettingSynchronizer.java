/*
 * Hands a cached global setting to implementations that update the setting values they hold.
 */
package at.lorrorix.flowy.core.globalsettings;

import at.lorrorix.flowy.core.cache.models.GlobalSettingCache;

public interface InstanceGlobalSettingSynchronizer {

    void updateSetting(GlobalSettingCache globalSettingCache);

}
