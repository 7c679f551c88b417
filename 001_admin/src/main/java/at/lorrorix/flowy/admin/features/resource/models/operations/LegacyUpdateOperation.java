/*
 * Bundles the inputs of a resource update into one immutable generic object, created through the
 * Lombok builder and read through generated getters; any field left unset on the builder stays
 * null, and the id stays 0.
 */
package at.lorrorix.flowy.admin.features.resource.models.operations;

import at.lorrorix.flowy.admin.features.resource.requests.ResourceRequest;
import at.lorrorix.flowy.admin.functions.Procedure;
import at.lorrorix.flowy.admin.functions.ResourceMapper;
import at.lorrorix.flowy.admin.functions.ResourceRolesFactory;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.models.BaseResource;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class LegacyUpdateOperation<R extends ResourceRequest, M extends BaseResource, E extends ResourceEntity> {
    private final long id;
    private final ResourceType resourceType;
    private final R request;
    /**
     * Typed exactly like historyFactory, over the same model M and entity E.
     */
    private final ResourceRolesFactory<M, E> responseFactory;
    private final ResourceRolesFactory<M, E> historyFactory;
    private final ResourceMapper<R, E> resourceMapper;
    private final Procedure instructions;

}
