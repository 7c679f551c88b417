/*
 * Static JPA metamodel for TriggerCronEntity. It adds process, condition and role attributes to
 * those from TriggerBase_. The constants must match field names, and the provider sets the
 * attributes at startup.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TriggerCronEntity.class)
public abstract class TriggerCronEntity_ extends TriggerBase_ {

	public static final String PROCESS = "process";
	public static final String TRIGGER_CONDITION = "triggerCondition";
	public static final String RESOURCE_ROLES = "resourceRoles";

	public static volatile SingularAttribute<TriggerCronEntity, ProcessEntity> process;
	public static volatile SingularAttribute<TriggerCronEntity, String> triggerCondition;
	/**
	 * Lets queries join roles even though the entity's role accessors are private.
	 */
	public static volatile SetAttribute<TriggerCronEntity, ResourceRoleEntity> resourceRoles;

	public static volatile EntityType<TriggerCronEntity> class_;

}
