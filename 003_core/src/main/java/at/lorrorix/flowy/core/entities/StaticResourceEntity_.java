/*
 * Static JPA metamodel for StaticResourceEntity, extending ResourceStatusEntity_, with constants
 * and typed handles for criteria queries.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.StaticResourceType;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(StaticResourceEntity.class)
public abstract class StaticResourceEntity_ extends ResourceStatusEntity_ {

	public static final String FILE = "file";
	public static final String RESOURCE_ROLES = "resourceRoles";
	public static final String TYPE = "type";
	public static final String CONTENT_TYPE = "contentType";

	/**
	 * file is a single basic attribute typed as byte[], so criteria queries can select or compare
	 * it only as one whole value.
	 */
	public static volatile SingularAttribute<StaticResourceEntity, byte[]> file;
	public static volatile SetAttribute<StaticResourceEntity, ResourceRoleEntity> resourceRoles;
	public static volatile SingularAttribute<StaticResourceEntity, StaticResourceType> type;
	public static volatile EntityType<StaticResourceEntity> class_;
	public static volatile SingularAttribute<StaticResourceEntity, String> contentType;
}
