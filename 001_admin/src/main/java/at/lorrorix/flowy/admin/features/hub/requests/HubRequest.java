/*
 * Base request holding one required credential id; HubReviewCreateRequest extends it to inherit
 * that check.
 */
package at.lorrorix.flowy.admin.features.hub.requests;

import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public class HubRequest {
    @NotNull private Long credentialId;
}
