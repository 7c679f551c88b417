/*
 * Captures a ValidationRuleEntity as a BaseResource holding its rule fields and its includes list.
 * Lombok's equals calls BaseResource's first and then compares both lists.
 */
package at.lorrorix.flowy.admin.features.entity.resources.models;

import at.lorrorix.flowy.core.entities.ValidationRuleEntity;
import at.lorrorix.flowy.core.models.RuleField;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Lombok compares the includes list by content with List.equals.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class ValidationRuleResource extends BaseResource {
    private final List<RuleField> fields;
    private final List<String> includes;

    public ValidationRuleResource(final ValidationRuleEntity entity) {
        // Id, name and system flag go to BaseResource so they take part in equality via callSuper.
        super(entity.getId(), entity.getName(), entity.isSystem());
        // Both lists are stored as the entity returns them; the constructor does not copy them.
        this.fields = entity.getFields();
        this.includes = entity.getIncludes();
    }
}
