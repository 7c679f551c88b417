package at.lorrorix.flowy.admin.features.resource.requests;

import at.lorrorix.flowy.core.models.RoleIdPermission;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ResourceRolesRequest {

    /**
     * The list must be present, but an empty list still passes this check; each element is
     * validated too.
     */
    @Valid
    @NotNull
    private List<RoleIdPermission> roles;
}
