/*
 * Paged query parameters for listing the reviews of one remote module; both the credential id and
 * the remote module id are required.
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
public class HubReviewsSearchRequest extends PageableRequest {
    @NotNull private Long credentialId;
    @NotNull private Long remoteModuleId;
}
