package at.lorrorix.flowy.admin.features.resource.requests;

import at.lorrorix.flowy.core.models.RoleIdPermission;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Common body of every resource create/update request: the resource's name and the roles that
 * get a permission on it (none when the body leaves the list out; an explicit null is refused).
 */
@Getter
@Setter
public abstract class ResourceRequest {

    @NotBlank
    private String name;

    @Valid
    @NotNull
    private List<RoleIdPermission> roles = new ArrayList<>();
}
