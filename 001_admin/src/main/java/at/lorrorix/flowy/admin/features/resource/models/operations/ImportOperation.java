/*
 * Immutable record bundling an import: the user's role entities, the exported resources to bring
 * in, their type, a supplier of entities, a roles factory and a mapper from exported form to
 * entity.
 */
package at.lorrorix.flowy.admin.features.resource.models.operations;

import at.lorrorix.flowy.admin.functions.ResourceMapper;
import at.lorrorix.flowy.admin.functions.ResourceRolesFactory;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.entities.RoleEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.models.Resource;
import at.lorrorix.flowy.core.models.ResourceExport;

import java.util.List;
import java.util.function.Supplier;

public record ImportOperation<E extends ResourceExport, M extends Resource, T extends ResourceEntity>(
        List<RoleEntity> userRoles,
        List<E> resources,
        ResourceType resourceType,
        Supplier<T> entitySupplier,
        ResourceRolesFactory<M, T> historyFactory,
        ResourceMapper<E, T> resourceMapper) {

}
