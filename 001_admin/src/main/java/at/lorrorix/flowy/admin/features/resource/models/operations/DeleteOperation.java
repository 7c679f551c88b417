/*
 * Carries, via a Lombok builder, what a deletion needs: the target id and type, a force flag, a
 * hook on the entity, a function returning id/name pairs, and the delete instructions.
 */
package at.lorrorix.flowy.admin.features.resource.models.operations;

import at.lorrorix.flowy.admin.functions.Function;
import at.lorrorix.flowy.admin.functions.Procedure;
import at.lorrorix.flowy.admin.functions.ResourceRolesFactory;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.models.BaseResource;
import at.lorrorix.flowy.core.models.ResourceIdName;

import java.util.Set;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class DeleteOperation<M extends BaseResource, E extends ResourceEntity> {

    private final long id;
    private final ResourceType resourceType;
    /**
     * As a builder-set primitive it defaults to false when omitted, just as id defaults to 0.
     */
    private final boolean force;

    private final ResourceRolesFactory<M, E> historyFactory;
    /**
     * Standard java.util.function Consumer, unlike the admin.functions types used for the other
     * callbacks.
     */
    private final Consumer<E> beforeDelete;
    private final Function<Set<ResourceIdName>> checkUsageInstructions;
    private final Procedure deleteInstructions;

}
