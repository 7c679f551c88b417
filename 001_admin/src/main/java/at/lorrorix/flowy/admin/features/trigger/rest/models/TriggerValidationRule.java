package at.lorrorix.flowy.admin.features.trigger.rest.models;

import at.lorrorix.flowy.admin.features.validation_rule.models.ValidationRule;
import at.lorrorix.flowy.core.entities.TriggerValidationRuleEntity;
import at.lorrorix.flowy.core.enums.TriggerValidationType;

import java.util.Date;

import lombok.Getter;

/**
 * Read-only view of one trigger-to-rule link. It nests a full ValidationRule view, not just the
 * rule id.
 */
@Getter
class TriggerValidationRule {

    private final Long id;
    private final TriggerValidationType type;
    private final ValidationRule validationRule;
    private final Date createdOn;
    private final Date modifiedOn;

    TriggerValidationRule(final TriggerValidationRuleEntity entity) {
        this.id = entity.getId();
        this.type = entity.getType();
        // Reads the linked rule, so the entity must have one.
        this.validationRule = new ValidationRule(entity.getValidationRule());
        this.createdOn = entity.getCreatedOn();
        this.modifiedOn = entity.getModifiedOn();
    }

}
