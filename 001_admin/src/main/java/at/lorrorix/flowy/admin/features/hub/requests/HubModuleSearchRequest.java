/*
 * Query parameters for searching hub modules: paging inherited from PageableRequest, a required
 * credential id and an optional name filter.
 */
package at.lorrorix.flowy.admin.features.hub.requests;

import at.lorrorix.flowy.admin.requests.PageableRequest;

import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public class HubModuleSearchRequest extends PageableRequest {
    @NotNull private Long credentialId;
    private String name;
}
