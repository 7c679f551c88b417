/*
 * Export form of a translation carrying its name, language and text, with or without resource
 * roles; the no-args constructor and setters let it be populated without an entity, and the
 * non-empty constraints apply on validation.
 */
package at.lorrorix.flowy.admin.features.translation;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TextTranslationEntity;
import at.lorrorix.flowy.core.models.ResourceExport;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public final class TextTranslationExport extends ResourceExport {

    @NotEmpty
    private String language;

    @NotEmpty
    private String text;

    /**
     * Passes only the name to the base, so no resource roles are attached; TextTemplateExport uses
     * this form for its nested translations.
     */
    public TextTranslationExport(final TextTranslationEntity entity) {
        super(entity.getName());
        init(entity);
    }

    public TextTranslationExport(final TextTranslationEntity entity, final List<ResourceRoleEntity> resourceRoles) {
        super(entity.getName(), resourceRoles);
        init(entity);
    }

    private void init(final TextTranslationEntity entity) {
        this.language = entity.getLanguage();
        this.text = entity.getText();
    }

}
