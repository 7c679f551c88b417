/*
 * Immutable parameter object for an update of one resource, shaped like LegacyUpdateOperation but
 * without a response factory, with the history factory fixed to the Resource model, and with an
 * added consumer over the entity. It is built through the Lombok builder; unset fields stay null
 * and the id 0.
 */
package at.lorrorix.flowy.admin.features.resource.models.operations;

import at.lorrorix.flowy.admin.features.resource.requests.ResourceRequest;
import at.lorrorix.flowy.admin.functions.Consumer;
import at.lorrorix.flowy.admin.functions.Procedure;
import at.lorrorix.flowy.admin.functions.ResourceMapper;
import at.lorrorix.flowy.admin.functions.ResourceRolesFactory;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.models.Resource;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class UpdateOperation<R extends ResourceRequest, E extends ResourceEntity> {
    private final long id;
    private final ResourceType resourceType;
    private final R request;
    private final ResourceRolesFactory<Resource, E> historyFactory;
    private final ResourceMapper<R, E> resourceMapper;
    private final Procedure instructions;
    private final Consumer<E> checkInstructions;

}
