/*
 * Create or update body for a validation rule, whose field list is required and validated element
 * by element.
 */
package at.lorrorix.flowy.admin.features.validation_rule.requests;

import at.lorrorix.flowy.admin.features.resource.requests.ResourceRequest;
import at.lorrorix.flowy.core.models.RuleField;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashSet;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class ValidationRuleRequest extends ResourceRequest {

    @Valid
    @NotNull
    private List<RuleField> fields;

    /**
     * An ordered set, so included ids keep the client's order and duplicates collapse to one.
     */
    private LinkedHashSet<Long> includes;

}
