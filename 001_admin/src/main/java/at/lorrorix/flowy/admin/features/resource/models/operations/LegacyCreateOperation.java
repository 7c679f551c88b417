/*
 * Builder-made bundle for creating a resource, like CreateOperation but generic over a model type
 * M and carrying two ResourceRolesFactory instances, one named for the response and one for
 * history, both typed over M and E.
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

@Builder
@Getter
public class LegacyCreateOperation<R extends ResourceRequest, M extends BaseResource, E extends ResourceEntity> {

    private final E entity;
    private final ResourceType resourceType;
    private final R request;
    private final ResourceRolesFactory<M, E> responseFactory;
    private final ResourceRolesFactory<M, E> historyFactory;
    private final ResourceMapper<R, E> resourceMapper;

    /**
     * Only stored for callers; this class exposes it solely through its getter.
     */
    private final Procedure instructions;

}
