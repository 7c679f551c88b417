/*
 * Detailed read model of a REST trigger. It adds the request size limit, target entity id and
 * fault-logging flag to `TriggerRest`. `TriggerRest`'s private `init` runs inside the super
 * constructor, and this class's own private `init` runs afterwards. `validationRules` is filled
 * only by the three-argument constructor and stays null with the two-argument one.
 */
package at.lorrorix.flowy.admin.features.trigger.rest.models;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TriggerRestEntity;
import at.lorrorix.flowy.core.entities.TriggerValidationRuleEntity;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

import org.springframework.lang.NonNull;

@Getter
public final class TriggerRestFull extends TriggerRest {

    private Integer maxRequestSize;
    private Long entityId;
    private List<TriggerValidationRule> validationRules;
    private Boolean isLogFaultyRequest;

    public TriggerRestFull(@NonNull final TriggerRestEntity entity, @NonNull final List<ResourceRoleEntity> resourceRoleEntities) {
        super(entity, resourceRoleEntities);
        init(entity);
    }

    public TriggerRestFull(
        @NonNull final TriggerRestEntity entity,
        @NonNull final List<ResourceRoleEntity> resourceRoleEntities,
        @NonNull final List<TriggerValidationRuleEntity> triggerValidationRuleEntities
    ) {
        super(entity, resourceRoleEntities);
        init(entity);
        // The list passed in is mapped as given, so the caller decides which links appear, for
        // example a role-filtered list.
        validationRules = triggerValidationRuleEntities.stream().map(TriggerValidationRule::new).collect(Collectors.toList());
    }

    private void init(@NonNull final TriggerRestEntity entity) {
        maxRequestSize = entity.getMaxRequestSize();
        // The entity id is null when the trigger targets no entity.
        entityId = entity.getEntity() == null ? null : entity.getEntity().getId();
        isLogFaultyRequest = entity.isLogFaultyRequest();
    }

}
