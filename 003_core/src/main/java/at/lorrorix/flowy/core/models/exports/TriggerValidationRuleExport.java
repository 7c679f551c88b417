/*
 * Exports a trigger validation rule as its rule name, which goes to the base export, plus its
 * validation type.
 */
package at.lorrorix.flowy.core.models.exports;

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
        // The base export receives the rule's name, not any id of the entity.
        super(entity.getValidationRuleName());
        type = entity.getType();
    }

}
