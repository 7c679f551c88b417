/*
 * Immutable set of parameters for a listing query made on behalf of one user, generic over a model
 * type and an entity type whose classes it also carries. Lombok's all-arguments constructor also
 * takes an extra JPA Specification over the entity, while the explicit six-argument constructor
 * leaves it out.
 */
package at.lorrorix.flowy.admin.features.resource.models.operations;

import at.lorrorix.flowy.admin.functions.ResourceFactory;
import at.lorrorix.flowy.admin.requests.SearchByNameRequest;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.models.BaseResource;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.data.jpa.domain.Specification;

@Getter
@AllArgsConstructor
public class ListOperation<M extends BaseResource, E extends ResourceEntity> {
    private final long userId;
    private final SearchByNameRequest request;
    private final ResourceType resourceType;
    private final Class<M> modelClass;
    private final Class<E> entityClass;
    private final ResourceFactory<M, E> resourceFactory;
    /**
     * Null when built through the six-argument constructor, so any reader has to handle the null
     * case.
     */
    private final Specification<E> additionalSpecification;

    public ListOperation(final long userId, final SearchByNameRequest request,
                         final ResourceType resourceType, final Class<M> modelClass,
                         final Class<E> entityClass, final ResourceFactory<M, E> resourceFactory) {
        this.userId = userId;
        this.request = request;
        this.resourceType = resourceType;
        this.modelClass = modelClass;
        this.entityClass = entityClass;
        this.resourceFactory = resourceFactory;
        // Assigned explicitly because a final field must be set in every constructor.
        this.additionalSpecification = null;
    }
}
