/*
 * Export form of one translated text. It can be embedded in a template export through the
 * name-only constructor, or stand alone as a global translation with roles. Both constructors
 * share init for the language and the text.
 */
package at.lorrorix.flowy.core.models.exports;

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

    public TextTranslationExport(final TextTranslationEntity entity) {
        super(entity.getName());
        init(entity);
    }

    public TextTranslationExport(final TextTranslationEntity entity, final List<ResourceRoleEntity> resourceRoleEntities) {
        super(
            entity.getName(),
            resourceRoleEntities
        );
        init(entity);
    }

    private void init(final TextTranslationEntity entity) {
        language = entity.getLanguage();
        text = entity.getText();
    }

}
