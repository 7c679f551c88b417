/*
 * Contract for applying a settings map or reverting to default settings.
 */
package at.lorrorix.flowy.core.components;

import java.util.Map;

public interface InstanceSettingSynchronizer {

    void updateSetting(Map<String, Object> setting);

    void applyDefaultSetting();
}
