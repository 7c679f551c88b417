/*
 * Create or update payload for a static resource: the ResourceRequest fields plus a status and a
 * type, both rejected by bean validation when missing.
 */
package at.lorrorix.flowy.admin.features.static_resource.requests;

import at.lorrorix.flowy.admin.features.resource.requests.ResourceRequest;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.StaticResourceType;

import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class StaticResourceRequest extends ResourceRequest {

    @NotNull
    private ActiveStatus status;

    @NotNull
    private StaticResourceType type;

}
