/*
 * Static JPA metamodel for SettingEntity, extending ResourceStatusEntity_, so inherited status and
 * name handles are reachable alongside these.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.SettingType;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Map;

@StaticMetamodel(SettingEntity.class)
public abstract class SettingEntity_ extends ResourceStatusEntity_ {

	public static final String IS_SYSTEM = "isSystem";
	public static final String RESOURCE_ROLES = "resourceRoles";
	public static final String VALUES = "values";
	public static final String TYPE = "type";

	public static volatile SingularAttribute<SettingEntity, Boolean> isSystem;
	/**
	 * resourceRoles is exposed here even though the entity's accessors are private, so criteria
	 * queries can still join to it, for example to filter settings by role.
	 */
	public static volatile SetAttribute<SettingEntity, ResourceRoleEntity> resourceRoles;
	public static volatile SingularAttribute<SettingEntity, Map<String,Object>> values;
	public static volatile SingularAttribute<SettingEntity, SettingType> type;
	public static volatile EntityType<SettingEntity> class_;
}
