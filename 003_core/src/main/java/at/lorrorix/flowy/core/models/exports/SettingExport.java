/*
 * Export form of a setting resource. The ResourceExport base receives the entity name and its role
 * entities, then the type, status, value map and system flag are copied straight from the
 * SettingEntity.
 */
package at.lorrorix.flowy.core.models.exports;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.SettingEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.SettingType;
import at.lorrorix.flowy.core.models.ResourceExport;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public final class SettingExport extends ResourceExport {

    @NotNull
    private SettingType type;

    @NotNull
    private ActiveStatus status;

    private Map<String, Object> values;

    private Boolean isSystem;

    public SettingExport(SettingEntity settingEntity,
                         List<ResourceRoleEntity> resourceRoleEntities) {

        super(
                settingEntity.getName(),
                resourceRoleEntities
        );

        isSystem = settingEntity.getIsSystem();
        type = settingEntity.getType();
        status = settingEntity.getStatus();
        // The values map is taken as getValues returns it, so its entries stay untyped Objects
        // exactly as the entity holds them.
        values = settingEntity.getValues();
    }

}
