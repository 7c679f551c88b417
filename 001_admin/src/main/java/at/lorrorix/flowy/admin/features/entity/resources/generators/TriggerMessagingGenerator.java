/*
 * The ResourceGenerator for the TRIGGER_MESSAGING type. Apart from getType, each method only
 * throws IllegalArgumentException with one shared message and changes no state.
 */
package at.lorrorix.flowy.admin.features.entity.resources.generators;

import at.lorrorix.flowy.admin.features.entity.enums.EntityActionType;
import at.lorrorix.flowy.admin.features.entity.enums.EntityResourceType;
import at.lorrorix.flowy.admin.features.entity.resources.models.ResourceDiff;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;

import com.hazelcast.transaction.TransactionContext;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jetbrains.annotations.NotNull;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TriggerMessagingGenerator implements ResourceGenerator {

    /**
     * The message shared by every throwing method below.
     */
    private static final String NOT_IMPLEMENTED_MESSAGE = "Not implemented";

    @Override
    public EntityResourceType getType() {
        // The only method that returns normally.
        return EntityResourceType.TRIGGER_MESSAGING;
    }

    @Override
    public void save(
            @NonNull final FlowyEntity flowyEntity,
            @NonNull final EntityActionType actionType,
            @NonNull final Set<ResourceDiff> resourceDiffs,
            @NonNull final TransactionContext context
    ) {
        // Throws before using the transaction context, so nothing is written within it.
        throw new IllegalArgumentException(NOT_IMPLEMENTED_MESSAGE);
    }

    @Override
    public void generateSystem(
            @NonNull final FlowyEntity flowyEntity,
            @NonNull final EntityActionType actionType,
            @NonNull final TransactionContext context
    ) {
        throw new IllegalArgumentException(NOT_IMPLEMENTED_MESSAGE);
    }

    @Override
    public void deleteSystem(final long entityId) {
        throw new IllegalArgumentException(NOT_IMPLEMENTED_MESSAGE);
    }

    @Override
    public void updateSystem(
            @NonNull final FlowyEntity entity,
            @NonNull final EntityActionType actionType,
            @NonNull final TransactionContext context
    ) {
        throw new IllegalArgumentException(NOT_IMPLEMENTED_MESSAGE);
    }

    @Override
    @NotNull
    public List<String> getResourceNames(@NotNull final String entityName) {
        // Throws instead of returning, so the non-null return contract is never reached.
        throw new IllegalArgumentException(NOT_IMPLEMENTED_MESSAGE);
    }

    @Override
    public void validate(final FlowyEntity flowyEntity, final EntityActionType actionType, final Set<ResourceDiff> resourceDiffs) {
        // Validation throws as well, so any call for this type fails with IllegalArgumentException
        // at this step.
        throw new IllegalArgumentException(NOT_IMPLEMENTED_MESSAGE);
    }

}
