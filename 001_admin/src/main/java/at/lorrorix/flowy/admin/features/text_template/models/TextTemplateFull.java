/*
 * Detailed text template view that adds the body, the engine and the variable configurations to
 * the base template model; these fields are final and set once, after the base constructor has
 * copied the roles and the system flag.
 */
package at.lorrorix.flowy.admin.features.text_template.models;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TextTemplateEntity;
import at.lorrorix.flowy.core.enums.TemplateEngineType;
import at.lorrorix.flowy.core.models.VariableConfig;

import java.util.List;
import java.util.Map;

import lombok.Getter;

public final class TextTemplateFull extends TextTemplate {

    @Getter
    private final String body;

    @Getter
    private final TemplateEngineType engine;

    @Getter
    private final Map<String, VariableConfig> variableConfigs;

    public TextTemplateFull(final TextTemplateEntity entity, final List<ResourceRoleEntity> resourceRoles) {
        super(entity, resourceRoles);
        this.body = entity.getBody();
        this.engine = entity.getEngine();
        // Keeps the map as the entity returns it, possibly null, without converting its values.
        this.variableConfigs = entity.getVariableConfigs();
    }

}
