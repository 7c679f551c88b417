/*
 * Flat, settable export form of a text template. The constructor copies the entity's name, the
 * given resource roles, the body, the engine and the system flag, and converts the nested
 * translations and variable configurations into their own export types. The no-args constructor
 * and setters let the object be filled field by field instead.
 */
package at.lorrorix.flowy.admin.features.text_template.models;

import at.lorrorix.flowy.admin.features.translation.TextTranslationExport;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TextTemplateEntity;
import at.lorrorix.flowy.core.enums.TemplateEngineType;
import at.lorrorix.flowy.core.models.ResourceExport;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public class TextTemplateExport extends ResourceExport {

    private String body;

    private TemplateEngineType engine;

    private Boolean isSystem;

    private List<TextTranslationExport> translations;

    private Map<String, VariableConfigExport> variableConfigs;

    public TextTemplateExport(final TextTemplateEntity entity, final List<ResourceRoleEntity> resourceRoles) {
        super(entity.getName(), resourceRoles);
        this.body = entity.getBody();
        this.engine = entity.getEngine();
        this.isSystem = entity.getIsSystem();
        // Each translation uses the one-argument export constructor, so nested translations carry
        // no resource roles of their own; the entity's translation list must be non-null here.
        this.translations = entity.getTranslations().stream().map(TextTranslationExport::new).collect(Collectors.toList());
        // A missing configuration map stays null rather than becoming empty; otherwise a new map
        // is built that keeps each key and reduces each value to its HTML flag and example.
        this.variableConfigs = entity.getVariableConfigs() == null
            ? null
            : entity
                .getVariableConfigs()
                .entrySet()
                .stream()
                .collect(
                    Collectors.toMap(
                        Map.Entry::getKey,
                        v -> new VariableConfigExport(v.getValue().isHtmlFormat(), v.getValue().getExample())
                    )
                );
    }

}
