/*
 * Export entry for one trigger-to-rule link: the rule name goes to `BaseExport`, and the type is
 * kept here. The name is read through `entity.getValidationRule()`, so a link without a loaded
 * rule throws a `NullPointerException`.
 */
package at.lorrorix.flowy.admin.features.trigger.rest.models;

import at.lorrorix.flowy.core.entities.TriggerValidationRuleEntity;
import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.core.models.BaseExport;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public final class TriggerValidationRuleExport extends BaseExport {

    private TriggerValidationType type;

    public TriggerValidationRuleExport(final TriggerValidationRuleEntity entity) {
        super(entity.getValidationRule().getName());
        this.type = entity.getType();
    }

}
