/*
 * Request body for creating or updating a module: the inherited resource request fields plus the
 * module's resource ids, its descriptions and load settings.
 */
package at.lorrorix.flowy.admin.features.module.requests;

import at.lorrorix.flowy.admin.features.resource.requests.ResourceRequest;
import at.lorrorix.flowy.core.enums.ModuleLoadDirection;
import at.lorrorix.flowy.core.models.ModuleDescription;
import at.lorrorix.flowy.core.models.ResourceId;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class ModuleRequest extends ResourceRequest {

    @NotNull
    @NotEmpty
    @Valid
    private List<ResourceId> resources;

    @Valid
    private List<ModuleDescription> descriptions;

    private Long loadCredentialId;

    private ModuleLoadDirection loadDirection;

}
