/*
 * Specializes the inherited status-update operation for enabling by fixing its history action,
 * check and status change, while callers still fill the inherited builder fields.
 */
package at.lorrorix.flowy.admin.features.resource.models.operations;

import at.lorrorix.flowy.admin.functions.Consumer;
import at.lorrorix.flowy.admin.functions.Predicate;
import at.lorrorix.flowy.core.entities.ResourceStatusEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.history.enums.HistoryAction;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
public final class EnableOperation<E extends ResourceStatusEntity> extends UpdateStatusOperation<E> {

    private final HistoryAction historyAction = HistoryAction.ENABLE;
    /**
     * True only for INACTIVE; a null or ACTIVE status gives false, because equals is called on the
     * constant.
     */
    private final Predicate<E> checkPredicate = e -> ActiveStatus.INACTIVE.equals(e.getStatus());
    /**
     * Final and initialized, so neither this nor the two fields above can be set through the
     * builder.
     */
    private final Consumer<E> updateConsumer = e -> e.setStatus(ActiveStatus.ACTIVE);

}
