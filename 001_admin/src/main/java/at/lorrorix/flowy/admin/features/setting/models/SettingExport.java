/*
 * Exchange form of one setting for export and import, built from an entity and its role links or
 * left empty for data binding through the setters. The name and roles go to the superclass, and
 * the setting fields are copied straight from the entity.
 */
package at.lorrorix.flowy.admin.features.setting.models;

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

    /**
     * Bean validation requires type and status, while values and isSystem may be null.
     */
    @NotNull
    private SettingType type;

    @NotNull
    private ActiveStatus status;

    private Map<String, Object> values;

    private Boolean isSystem;

    public SettingExport(final SettingEntity e, final List<ResourceRoleEntity> resourceRoleEntities) {
        super(e.getName(), resourceRoleEntities);
        isSystem = e.getIsSystem();
        type = e.getType();
        status = e.getStatus();
        values = e.getValues();
    }
}
