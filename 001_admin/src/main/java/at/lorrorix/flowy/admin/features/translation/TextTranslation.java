/*
 * Read model of a translation: BaseResource supplies the resource data, and init copies the
 * language and text after whichever base constructor runs.
 */
package at.lorrorix.flowy.admin.features.translation;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TextTranslationEntity;
import at.lorrorix.flowy.core.models.BaseResource;

import java.util.List;

import lombok.Getter;

@Getter
public final class TextTranslation extends BaseResource {

    private String language;

    private String text;

    public TextTranslation(final TextTranslationEntity entity) {
        super(entity);
        init(entity);
    }

    /**
     * This package-private variant with resource roles is used by TranslationService.findById;
     * code outside the package can only build the role-less form.
     */
    TextTranslation(final TextTranslationEntity entity, final List<ResourceRoleEntity> resourceRoles) {
        super(entity, resourceRoles);
        init(entity);
    }

    private void init(final TextTranslationEntity entity) {
        this.language = entity.getLanguage();
        this.text = entity.getText();
    }

}
