/*
 * Read model of a text template: BaseResource supplies the common resource data, and both
 * constructors, with or without resource roles, then copy the entity's system flag through init.
 */
package at.lorrorix.flowy.admin.features.text_template.models;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TextTemplateEntity;
import at.lorrorix.flowy.core.models.BaseResource;

import java.util.List;

import lombok.Getter;

public class TextTemplate extends BaseResource {

    @Getter
    private Boolean isSystem;

    public TextTemplate(final TextTemplateEntity entity) {
        super(entity);
        init(entity);
    }

    public TextTemplate(final TextTemplateEntity entity, final List<ResourceRoleEntity> resourceRoles) {
        super(entity, resourceRoles);
        init(entity);
    }

    /**
     * Both constructors share this, so the flag is set only after super has run.
     */
    private void init(final TextTemplateEntity entity) {
        this.isSystem = entity.getIsSystem();
    }

}
