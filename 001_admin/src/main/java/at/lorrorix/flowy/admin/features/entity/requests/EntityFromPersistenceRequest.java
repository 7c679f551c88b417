/*
 * Adds a required list of role permissions to the inherited credential id and persistence name.
 */
package at.lorrorix.flowy.admin.features.entity.requests;

import at.lorrorix.flowy.core.models.RoleIdPermission;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class EntityFromPersistenceRequest extends PersistenceNameRequest {

    @NotNull
    private List<RoleIdPermission> roles;

}
