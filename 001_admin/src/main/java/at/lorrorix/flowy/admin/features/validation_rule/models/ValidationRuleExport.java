/*
 * Export form of a validation rule. The base export gets the rule's name and role entities, and
 * the caller supplies the include list and the already converted field exports. The linked entity
 * is referred to by name rather than id, and the system flag is copied.
 */
package at.lorrorix.flowy.admin.features.validation_rule.models;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.ValidationRuleEntity;
import at.lorrorix.flowy.core.models.ResourceExport;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
public final class ValidationRuleExport extends ResourceExport {

    private List<RuleFieldExport> fields;

    private List<String> includes;

    private String entityName;

    private Boolean isSystem;

    public ValidationRuleExport(final ValidationRuleEntity validationRuleEntity,
                                final List<ResourceRoleEntity> resourceRoleEntities,
                                final List<String> includes,
                                final List<RuleFieldExport> fields) {
        super(validationRuleEntity.getName(), resourceRoleEntities);
        this.includes = includes;
        this.fields = fields;
        // Null when no entity is linked, which avoids calling getName on a missing entity.
        this.entityName = validationRuleEntity.getEntity() == null ? null : validationRuleEntity.getEntity().getName();
        this.isSystem = validationRuleEntity.isSystem();
    }

}
