package at.lorrorix.flowy.admin.features.trigger.rest.models;

import at.lorrorix.flowy.core.entities.TriggerValidationRuleEntity;
import at.lorrorix.flowy.core.enums.TriggerValidationType;

import java.time.OffsetDateTime;

import lombok.Getter;

/**
 * Read-only view of one trigger-to-rule link. It names the rule, as the link entity holds only the
 * rule's name.
 */
@Getter
class TriggerValidationRule {

    private final Long id;
    private final TriggerValidationType type;
    private final String validationRuleName;
    private final OffsetDateTime createdOn;
    private final OffsetDateTime modifiedOn;

    TriggerValidationRule(final TriggerValidationRuleEntity entity) {
        this.id = entity.getId();
        this.type = entity.getType();
        this.validationRuleName = entity.getValidationRuleName();
        this.createdOn = entity.getCreatedOn();
        this.modifiedOn = entity.getModifiedOn();
    }

}
