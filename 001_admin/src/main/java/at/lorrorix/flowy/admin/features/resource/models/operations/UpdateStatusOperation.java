/*
 * Immutable parameter object for a status update on one entity, tied to a user and a history
 * action, with a predicate over the entity and two consumers of it. @SuperBuilder lets subclasses
 * extend the builder with their own fields; unset fields stay null and both ids 0.
 */
package at.lorrorix.flowy.admin.features.resource.models.operations;

import at.lorrorix.flowy.admin.functions.Consumer;
import at.lorrorix.flowy.admin.functions.Predicate;
import at.lorrorix.flowy.admin.functions.ResourceRolesFactory;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.history.enums.HistoryAction;
import at.lorrorix.flowy.core.models.Resource;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class UpdateStatusOperation<E extends ResourceStatusEntity> {
    private final long id;
    private final long userId;
    private final HistoryAction historyAction;
    private final ResourceType resourceType;
    private final ResourceRolesFactory<Resource, E> historyFactory;
    private final Predicate<E> checkPredicate;
    private final Consumer<E> updateConsumer;
    private final Consumer<E> instructions;

}
