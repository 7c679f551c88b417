/*
 * Export form of a text template. Name and roles go to the ResourceExport base and the scalar
 * fields are copied. The nested translations and per-variable settings are converted into their
 * own export types, so the template is written out as one tree.
 */
package at.lorrorix.flowy.core.models.exports;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TextTemplateEntity;
import at.lorrorix.flowy.core.enums.TemplateEngineType;
import at.lorrorix.flowy.core.enums.TemplateType;
import at.lorrorix.flowy.core.models.ResourceExport;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class TextTemplateExport extends ResourceExport {

    private String body;

    private TemplateEngineType engine;

    private TemplateType type;

    private Boolean isSystem;

    private List<TextTranslationExport> translations;

    private Map<String, VariableConfigExport> variableConfigs;

    public TextTemplateExport(final TextTemplateEntity entity, final List<ResourceRoleEntity> resourceRoleEntities) {
        super(
            entity.getName(),
            resourceRoleEntities
        );
        body = entity.getBody();
        engine = entity.getEngine();
        type = entity.getType();
        isSystem = entity.getIsSystem();
        // Each translation uses the role-less TextTranslationExport constructor. getTranslations
        // is streamed without a null check, so it must return a collection.
        translations = entity.getTranslations().stream().map(TextTranslationExport::new).collect(Collectors.toList());
        // Null variable configs stay null. Otherwise each key is kept and its value is rebuilt
        // from its HTML flag and example. Because the keys come from a map, toMap never sees
        // duplicates.
        variableConfigs = entity.getVariableConfigs() == null ? null : entity.getVariableConfigs().entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> new VariableConfigExport(e.getValue().isHtmlFormat(), e.getValue().getExample())));
    }

}
