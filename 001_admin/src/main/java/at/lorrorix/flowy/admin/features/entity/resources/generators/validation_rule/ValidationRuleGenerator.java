/*
 * Implements ResourceGenerator for validation rules by handing every call straight to the injected
 * ValidationRuleHelper, so it keeps no state of its own and all behaviour lives in the helper.
 * Spring creates it as a component, and Lombok's generated constructor receives the helper.
 * Regular saves, system generation, updates, deletion, validation and resource-name lookup each
 * map to one helper method with the same arguments. The only value this class adds is the false
 * flag in save.
 */
package at.lorrorix.flowy.admin.features.entity.resources.generators.validation_rule;

import at.lorrorix.flowy.admin.features.entity.enums.EntityActionType;
import at.lorrorix.flowy.admin.features.entity.enums.EntityResourceType;
import at.lorrorix.flowy.admin.features.entity.resources.generators.ResourceGenerator;
import at.lorrorix.flowy.admin.features.entity.resources.models.ResourceDiff;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;

import com.hazelcast.transaction.TransactionContext;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jetbrains.annotations.NotNull;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public final class ValidationRuleGenerator implements ResourceGenerator {

    private final ValidationRuleHelper validationRuleHelper;

    /**
     * Reports VALIDATION_RULE as the resource type this generator handles.
     */
    @Override
    public EntityResourceType getType() {
        return EntityResourceType.VALIDATION_RULE;
    }

    @Override
    public void save(@NonNull final FlowyEntity flowyEntity,
                     @NonNull final EntityActionType actionType,
                     @NonNull final Set<ResourceDiff> resourceDiffs,
                     @NonNull final TransactionContext context) {

        // The fourth helper argument is fixed to false here, while system generation goes through
        // the helper's separate generateSystem method instead of this flag.
        validationRuleHelper.generate(flowyEntity, actionType, resourceDiffs, false, context);
    }

    @Override
    public void generateSystem(@NonNull final FlowyEntity flowyEntity,
                               @NonNull final EntityActionType actionType,
                               @NonNull final TransactionContext context) {

        validationRuleHelper.generateSystem(flowyEntity, actionType, context);
    }

    /**
     * Unlike the other system calls, deletion needs only the entity id and takes no transaction
     * context.
     */
    @Override
    public void deleteSystem(final long entityId) {
        validationRuleHelper.deleteSystem(entityId);
    }

    @Override
    public void updateSystem(@NonNull final FlowyEntity entity,
                             @NonNull final EntityActionType actionType,
                             @NonNull final TransactionContext context) {

        validationRuleHelper.updateSystem(entity, actionType, context);
    }

    @Override
    public void validate(final FlowyEntity flowyEntity,
                         final EntityActionType actionType,
                         final Set<ResourceDiff> resourceDiffs) {

        validationRuleHelper.validate(flowyEntity, actionType, resourceDiffs);
    }

    /**
     * Returns the helper's list unchanged, without wrapping or filtering it.
     */
    @NotNull
    @Override
    public List<String> getResourceNames(@NotNull final String entityName) {
        return validationRuleHelper.getResourceNames(entityName);
    }
}
