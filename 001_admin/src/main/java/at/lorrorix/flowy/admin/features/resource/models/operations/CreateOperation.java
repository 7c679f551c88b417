/*
 * Bundles, through a Lombok builder, the inputs for creating one resource: the entity, its type,
 * the incoming request, a mapper from request to entity, a roles factory and a Procedure of
 * instructions. Each final field gets a getter.
 */
package at.lorrorix.flowy.admin.features.resource.models.operations;

import at.lorrorix.flowy.admin.features.resource.requests.ResourceRequest;
import at.lorrorix.flowy.admin.functions.Procedure;
import at.lorrorix.flowy.admin.functions.ResourceMapper;
import at.lorrorix.flowy.admin.functions.ResourceRolesFactory;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.models.Resource;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class CreateOperation<R extends ResourceRequest, E extends ResourceEntity> {

    private final E entity;
    private final ResourceType resourceType;
    private final R request;
    private final ResourceRolesFactory<Resource, E> historyFactory;
    private final ResourceMapper<R, E> resourceMapper;
    /**
     * Only stored here; nothing in this class runs it.
     */
    private final Procedure instructions;

}
