/*
 * Builds a model from an entity together with its role entities; unlike ResourceFactory, its type
 * parameters have no bounds.
 */
package at.lorrorix.flowy.admin.functions;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;

import java.util.List;

@FunctionalInterface
public interface ResourceRolesFactory<M, E> {

    M create(E resourceEntity, List<ResourceRoleEntity> resourceRoleEntities);

}
