/*
 * Maps one text template row: a body, a system flag, engine and type enums, a JSON map of variable
 * settings, and two collections that are only read from this side. Translations hold the foreign
 * key, so a translation is tied to a template by setting its template field.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.TemplateEngineType;
import at.lorrorix.flowy.core.enums.TemplateType;
import at.lorrorix.flowy.core.models.VariableConfig;

import jakarta.persistence.Basic;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.SQLRestriction;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "text_template")
@Getter
@Setter
public class TextTemplateEntity extends ResourceEntity {

    private String body;

    /**
     * Defaults to false only for objects built with new; a loaded row replaces the value.
     */
    private Boolean isSystem = false;

    @OneToMany(mappedBy = "template")
    private Set<TextTranslationEntity> translations = new HashSet<>();

    @Enumerated(EnumType.STRING)
    private TemplateEngineType engine;

    @Enumerated(EnumType.STRING)
    private TemplateType type;

    /**
     * Stored as one JSON column keyed by variable name; it has no default, so it can be null.
     */
    @Basic
    @JdbcTypeCode(SqlTypes.JSON)
    private Map<String, VariableConfig> variableConfigs;

    /**
     * Read-only join on resource_id, filtered to TEXT_TEMPLATE rows so that roles of other
     * resource types with the same id are not loaded.
     */
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_id", referencedColumnName = "id", insertable = false, updatable = false)
    @SQLRestriction("resource_type = 'TEXT_TEMPLATE'")
    private Set<ResourceRoleEntity> resourceRoles = new HashSet<>();

}
