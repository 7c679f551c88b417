package at.lorrorix.flowy.admin.features.entity.resources.models;

import at.lorrorix.flowy.core.entities.ValidationRuleEntity;
import at.lorrorix.flowy.core.models.RuleField;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Lombok compares the includes array by content with Arrays.equals.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class ValidationRuleResource extends BaseResource {
    private final List<RuleField> fields;
    private final long[] includes;

    public ValidationRuleResource(final ValidationRuleEntity entity) {
        super(entity.getId(), entity.getName(), entity.isSystem());
        this.fields = entity.getFields();
        this.includes = entity.getIncludes();
    }
}
