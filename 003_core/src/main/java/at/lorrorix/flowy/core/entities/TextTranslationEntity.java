/*
 * Maps one translated text of a template: a language, the translated text and a link to its
 * template. It also has a read-only, type-filtered set of resource roles.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.SQLRestriction;

@Entity
@Table(name = "text_translation")
@Getter
@Setter
public class TextTranslationEntity extends ResourceEntity {

    /**
     * Owning side of the template's translations set: the template_id column is written from this
     * field, and it loads only on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "template_id")
    private TextTemplateEntity template;

    private String language;
    private String text;

    /**
     * Loads only role rows whose resource_type is GLOBAL_TRANSLATION and that match this id; the
     * column is never written from here.
     */
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_id", referencedColumnName = "id", insertable = false, updatable = false)
    @SQLRestriction("resource_type = 'GLOBAL_TRANSLATION'")
    private Set<ResourceRoleEntity> resourceRoles = new HashSet<>();

}
