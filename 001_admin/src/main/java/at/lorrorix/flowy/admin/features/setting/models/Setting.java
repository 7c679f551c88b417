/*
 * Read model of one setting: the base resource fields come from the entity through the superclass,
 * optionally with its role links, and init copies type, status, values and the system flag. Both
 * constructors share init, so the two forms differ only in what the superclass receives.
 */
package at.lorrorix.flowy.admin.features.setting.models;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.SettingEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.SettingType;
import at.lorrorix.flowy.core.models.BaseResource;

import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public final class Setting extends BaseResource {

    private SettingType type;
    private ActiveStatus status;
    private Map<String, Object> values;
    private Boolean isSystem;

    public Setting(final SettingEntity settingEntity) {
        super(settingEntity);
        init(settingEntity);
    }

    public Setting(final SettingEntity settingEntity, final List<ResourceRoleEntity> resourceRoleEntities) {
        super(settingEntity, resourceRoleEntities);
        init(settingEntity);
    }

    /**
     * Takes the values map from the entity as it is, without copying it here.
     */
    private void init(final SettingEntity settingEntity) {
        type = settingEntity.getType();
        status = settingEntity.getStatus();
        values = settingEntity.getValues();
        isSystem = settingEntity.getIsSystem();
    }
}
