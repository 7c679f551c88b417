/*
 * Static JPA metamodel for UserRoleEntity, giving typed handles and name constants for its role
 * and user associations in criteria queries.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UserRoleEntity.class)
public abstract class UserRoleEntity_ extends UpdatableEntity_ {

	
	/**
	 * @see at.lorrorix.flowy.core.entities.UserRoleEntity#role
	 **/
	public static final String ROLE = "role";
	
	/**
	 * @see at.lorrorix.flowy.core.entities.UserRoleEntity#user
	 **/
	public static final String USER = "user";
	
	/**
	 * The JPA provider fills these handles when the persistence unit starts, and they are null
	 * before that.
	 */
	public static volatile SingularAttribute<UserRoleEntity, RoleEntity> role;
	public static volatile EntityType<UserRoleEntity> class_;
	public static volatile SingularAttribute<UserRoleEntity, UserEntity> user;

}
