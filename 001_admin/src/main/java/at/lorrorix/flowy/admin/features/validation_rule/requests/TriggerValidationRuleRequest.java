/*
 * Body asking to run one validation rule with a trigger type; bean validation rejects it if either
 * value is missing.
 */
package at.lorrorix.flowy.admin.features.validation_rule.requests;

import at.lorrorix.flowy.core.enums.TriggerValidationType;

import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class TriggerValidationRuleRequest {

    @NotNull
    private Long validationRuleId;

    @NotNull
    private TriggerValidationType type;

}
