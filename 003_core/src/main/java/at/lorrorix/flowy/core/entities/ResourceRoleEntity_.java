/*
 * Static JPA metamodel for ResourceRoleEntity, filled by the persistence provider at startup. The
 * constants give attribute names for string-based criteria paths, the volatile fields give typed
 * ones, and class_ marks it as a queryable entity.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ResourceRoleEntity.class)
public abstract class ResourceRoleEntity_ extends UpdatableEntity_ {

	public static final String PERMISSION_TYPE = "permissionType";
	public static final String RESOURCE_ID = "resourceId";
	public static final String ROLE = "role";
	public static final String RESOURCE_TYPE = "resourceType";

	public static volatile SingularAttribute<ResourceRoleEntity, PermissionType> permissionType;
	/**
	 * resourceId is a plain Long value, not an association, so queries match it against the owning
	 * resource's id and cannot join through it.
	 */
	public static volatile SingularAttribute<ResourceRoleEntity, Long> resourceId;
	public static volatile SingularAttribute<ResourceRoleEntity, RoleEntity> role;
	public static volatile EntityType<ResourceRoleEntity> class_;
	public static volatile SingularAttribute<ResourceRoleEntity, ResourceType> resourceType;
}
