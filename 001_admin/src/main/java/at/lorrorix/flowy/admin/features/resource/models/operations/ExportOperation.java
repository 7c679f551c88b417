/*
 * Immutable record for an export request: the requesting user, the ids to export, their resource
 * type, a roles factory and the entity class.
 */
package at.lorrorix.flowy.admin.features.resource.models.operations;

import at.lorrorix.flowy.admin.functions.ResourceRolesFactory;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.models.ResourceExport;

import java.util.Set;

public record ExportOperation<E extends ResourceExport, T extends ResourceEntity>(
        long userId,
        Set<Long> resourceIds,
        ResourceType resourceType,
        ResourceRolesFactory<E, T> resourceRolesFactory,
        Class<T> entityClass) {

}
