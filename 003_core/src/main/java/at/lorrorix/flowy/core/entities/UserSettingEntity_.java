/*
 * Static JPA metamodel for UserSettingEntity, with typed handles and name constants for settings
 * and userId; inherited attributes come from UpdatableEntity_.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Map;

@StaticMetamodel(UserSettingEntity.class)
public abstract class UserSettingEntity_ extends UpdatableEntity_ {

	
	/**
	 * @see at.lorrorix.flowy.core.entities.UserSettingEntity#settings
	 **/
	public static final String SETTINGS = "settings";
	
	/**
	 * @see at.lorrorix.flowy.core.entities.UserSettingEntity#userId
	 **/
	public static final String USER_ID = "userId";
	
	/**
	 * settings is one JSON-typed value, not a collection, so it is a SingularAttribute of the
	 * whole map.
	 */
	public static volatile SingularAttribute<UserSettingEntity, Map<String,Object>> settings;
	public static volatile EntityType<UserSettingEntity> class_;
	/**
	 * userId is a plain Long, so criteria compare ids directly instead of navigating to a user.
	 */
	public static volatile SingularAttribute<UserSettingEntity, Long> userId;

}
