/*
 * Static JPA metamodel for TriggerInstanceEntity. Its constants match the field names, and the
 * provider fills the attributes at startup.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TriggerInstanceEntity.class)
public abstract class TriggerInstanceEntity_ extends CreatableEntity_ {

	public static final String INSTANCE_ID = "instanceId";
	public static final String TRIGGER_ID = "triggerId";

	public static volatile SingularAttribute<TriggerInstanceEntity, String> instanceId;
	/**
	 * Boxed Long type for the primitive triggerId field.
	 */
	public static volatile SingularAttribute<TriggerInstanceEntity, Long> triggerId;

	public static volatile EntityType<TriggerInstanceEntity> class_;

}
