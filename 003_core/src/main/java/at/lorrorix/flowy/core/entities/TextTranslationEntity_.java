/*
 * Static JPA metamodel for TextTranslationEntity, for criteria queries. The string constants must
 * match the entity's field names, and the provider fills the static attributes at startup.
 * Inherited attributes sit in ResourceEntity_.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TextTranslationEntity.class)
public abstract class TextTranslationEntity_ extends ResourceEntity_ {

	public static final String TEMPLATE = "template";
	public static final String RESOURCE_ROLES = "resourceRoles";
	public static final String LANGUAGE = "language";
	public static final String TEXT = "text";

	/**
	 * Attribute for the many-to-one link, usable in joins from translation to template.
	 */
	public static volatile SingularAttribute<TextTranslationEntity, TextTemplateEntity> template;
	public static volatile SetAttribute<TextTranslationEntity, ResourceRoleEntity> resourceRoles;
	public static volatile SingularAttribute<TextTranslationEntity, String> language;
	public static volatile SingularAttribute<TextTranslationEntity, String> text;

	/**
	 * Entity type descriptor, null until the provider starts.
	 */
	public static volatile EntityType<TextTranslationEntity> class_;

}
