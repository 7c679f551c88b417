/*
 * Static JPA metamodel for RoleEntity, filled by the persistence provider at startup, so its typed
 * handles and name constants can build criteria queries on roles.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RoleEntity.class)
public abstract class RoleEntity_ extends UpdatableEntity_ {

	public static final String IS_SYSTEM = "isSystem";
	public static final String USER_ROLES = "userRoles";
	public static final String NAME = "name";
	public static final String IS_ASSIGNABLE_TO_USER = "isAssignableToUser";

	public static volatile SingularAttribute<RoleEntity, Boolean> isSystem;
	/**
	 * userRoles is a SetAttribute, a plural attribute, so criteria queries reach the
	 * UserRoleEntity rows through a join on it rather than a plain get.
	 */
	public static volatile SetAttribute<RoleEntity, UserRoleEntity> userRoles;
	public static volatile SingularAttribute<RoleEntity, String> name;
	public static volatile SingularAttribute<RoleEntity, Boolean> isAssignableToUser;
	public static volatile EntityType<RoleEntity> class_;
}
