/*
 * Supplies the current instance setting values as one object for callers to read.
 */
package at.lorrorix.flowy.core.globalsettings;

import at.lorrorix.flowy.core.globalsettings.models.InstanceGlobalSettingValues;

public interface InstanceGlobalSettingAccessor {

    InstanceGlobalSettingValues getCommonValues();

}
