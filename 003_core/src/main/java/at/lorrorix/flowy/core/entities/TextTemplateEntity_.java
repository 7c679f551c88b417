/*
 * Static JPA metamodel for TextTemplateEntity, used to build type-safe criteria queries. Each
 * string constant must equal the field name it stands for, and the persistence provider fills each
 * static attribute field when the persistence unit starts. Before that they are null. Inherited
 * attributes come from ResourceEntity_.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.TemplateEngineType;
import at.lorrorix.flowy.core.enums.TemplateType;
import at.lorrorix.flowy.core.models.VariableConfig;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Map;

@StaticMetamodel(TextTemplateEntity.class)
public abstract class TextTemplateEntity_ extends ResourceEntity_ {

	public static final String IS_SYSTEM = "isSystem";
	public static final String VARIABLE_CONFIGS = "variableConfigs";
	public static final String ENGINE = "engine";
	public static final String RESOURCE_ROLES = "resourceRoles";
	public static final String TRANSLATIONS = "translations";
	public static final String BODY = "body";
	public static final String TYPE = "type";

	public static volatile SingularAttribute<TextTemplateEntity, Boolean> isSystem;
	public static volatile SingularAttribute<TextTemplateEntity, Map<String, VariableConfig>> variableConfigs;
	public static volatile SingularAttribute<TextTemplateEntity, TemplateEngineType> engine;
	/**
	 * Listed here even though the entity hides its accessors, so queries can still join and filter
	 * on roles.
	 */
	public static volatile SetAttribute<TextTemplateEntity, ResourceRoleEntity> resourceRoles;
	public static volatile SetAttribute<TextTemplateEntity, TextTranslationEntity> translations;
	public static volatile SingularAttribute<TextTemplateEntity, String> body;
	public static volatile SingularAttribute<TextTemplateEntity, TemplateType> type;

	/**
	 * Descriptor of the whole entity type, set by the provider together with the attributes.
	 */
	public static volatile EntityType<TextTemplateEntity> class_;

}
