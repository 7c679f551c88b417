/*
 * Read model of a validation rule built from its entity. The base class takes the common resource
 * data, with or without role entities. init then copies the rule fields, the include names, the
 * linked entity id and the system flag. Only getters are generated, so the values stay fixed after
 * construction.
 */
package at.lorrorix.flowy.admin.features.validation_rule.models;

import at.lorrorix.flowy.admin.annotations.OrderExclude;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ValidationRuleEntity;
import at.lorrorix.flowy.core.models.BaseResource;
import at.lorrorix.flowy.core.models.RuleField;

import java.util.List;

import lombok.Getter;

@Getter
public final class ValidationRule extends BaseResource {

    private List<RuleField> fields;

    private List<String> includes;

    @OrderExclude
    private Long entityId;

    private Boolean isSystem;

    public ValidationRule(final ValidationRuleEntity validationRuleEntity) {
        super(validationRuleEntity);
        init(validationRuleEntity);
    }

    public ValidationRule(final ValidationRuleEntity validationRuleEntity, final List<ResourceRoleEntity> resourceRoleEntities) {
        super(validationRuleEntity, resourceRoleEntities);
        init(validationRuleEntity);
    }

    /**
     * Both constructors share this, and it runs after the base constructor has taken the common
     * data.
     */
    private void init(final ValidationRuleEntity validationRuleEntity) {
        this.fields = validationRuleEntity.getFields();
        this.includes = validationRuleEntity.getIncludes();
        // A rule with no linked entity gets a null id instead of failing on getId.
        this.entityId = validationRuleEntity.getEntity() == null ? null : validationRuleEntity.getEntity().getId();
        this.isSystem = validationRuleEntity.isSystem();
    }

}
