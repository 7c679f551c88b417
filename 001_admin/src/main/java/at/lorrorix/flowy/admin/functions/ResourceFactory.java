/*
 * Builds a resource model from one entity; the bounds tie models to BaseResource and entities to
 * ResourceEntity.
 */
package at.lorrorix.flowy.admin.functions;

import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.models.BaseResource;

@FunctionalInterface
public interface ResourceFactory<M extends BaseResource, E extends ResourceEntity> {

    M create(E resourceEntity);

}
