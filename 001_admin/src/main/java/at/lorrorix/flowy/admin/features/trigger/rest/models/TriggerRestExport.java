/*
 * Export form of a REST trigger: a data object that can also be filled field by field through the
 * no-arg constructor and setters. The entity constructor copies scalar settings, turns each
 * validation link into a `TriggerValidationRuleExport` entry, and names the target entity instead
 * of referencing it. The `@NotEmpty` URL and `@NotNull` method take effect only when the object
 * passes through Bean Validation.
 */
package at.lorrorix.flowy.admin.features.trigger.rest.models;

import at.lorrorix.flowy.admin.features.trigger.TriggerExport;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TriggerRestEntity;
import at.lorrorix.flowy.core.enums.RequestMethodType;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public final class TriggerRestExport extends TriggerExport {

    @NotEmpty
    private String url;
    @NotNull
    private RequestMethodType method;
    private int maxRequestSize;
    private Boolean basicAccessAuthentication;
    private List<TriggerValidationRuleExport> validationRules;
    private String entityName;
    private Boolean isSystem;
    private Boolean isLogFaultyRequest;

    public TriggerRestExport(final TriggerRestEntity entity, final List<ResourceRoleEntity> resourceRoles) {
        super(entity, resourceRoles);

        this.url = entity.getUrl();
        this.method = entity.getMethod();
        this.maxRequestSize = entity.getMaxRequestSize();
        this.basicAccessAuthentication = entity.getBasicAccessAuthentication();
        // The entity's own validation-rule collection is used here, with no per-user filtering.
        this.validationRules = entity.getValidationRules().stream().map(TriggerValidationRuleExport::new).collect(Collectors.toList());
        // A trigger with no target entity exports a null `entityName`.
        this.entityName = entity.getEntity() == null ? null : entity.getEntity().getName();
        this.isSystem = entity.isSystem();
        this.isLogFaultyRequest = entity.isLogFaultyRequest();
    }

}
