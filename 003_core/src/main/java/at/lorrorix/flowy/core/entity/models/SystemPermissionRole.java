/*
 * Immutable pairing of a role id with the permission it holds, exposed only through getters.
 */
package at.lorrorix.flowy.core.entity.models;

import at.lorrorix.flowy.core.entity.enums.EntityPermissionType;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public final class SystemPermissionRole implements Serializable {

    /**
     * Bean Validation checks these constraints only when a validator runs; the constructor accepts
     * nulls.
     */
    @NotNull
    private Long roleId;
    @NotNull
    private EntityPermissionType permissionType;

}
