/*
 * Static JPA metamodel for TriggerDailyExecutionEntity. Its string constants match the field
 * names, and the provider fills its attribute fields when the persistence unit starts. Inherited
 * attributes come from UpdatableEntity_.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDate;

@StaticMetamodel(TriggerDailyExecutionEntity.class)
public abstract class TriggerDailyExecutionEntity_ extends UpdatableEntity_ {

	public static final String TRIGGER_ID = "triggerId";
	public static final String COUNT = "count";
	public static final String DAY = "day";

	/**
	 * Typed attributes for criteria filters on trigger id, day and count.
	 */
	public static volatile SingularAttribute<TriggerDailyExecutionEntity, Long> triggerId;
	public static volatile SingularAttribute<TriggerDailyExecutionEntity, Long> count;
	public static volatile SingularAttribute<TriggerDailyExecutionEntity, LocalDate> day;

	public static volatile EntityType<TriggerDailyExecutionEntity> class_;

}
