/*
 * Wraps a non-empty set of resource actions for an entity, each action checked itself through
 * Valid.
 */
package at.lorrorix.flowy.admin.features.entity.requests;

import at.lorrorix.flowy.admin.features.entity.models.ResourceAction;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.Set;

public record EntityResourcesRequest(
        @Valid
        @NotEmpty
        Set<ResourceAction> resources) {

}
