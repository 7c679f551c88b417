/*
 * Static JPA metamodel for ProcessDailyExecutionEntity, filled by the persistence provider at
 * startup for type-safe criteria queries over process, day and count.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDate;

@StaticMetamodel(ProcessDailyExecutionEntity.class)
public abstract class ProcessDailyExecutionEntity_ extends UpdatableEntity_ {
  
	/**
	 * Must match the entity's field names, since string-based queries resolve attributes by these
	 * values.
	 */
	public static final String PROCESS = "process";
	public static final String COUNT = "count";
	public static final String DAY = "day";
	
	public static volatile SingularAttribute<ProcessDailyExecutionEntity, ProcessEntity> process;
	public static volatile SingularAttribute<ProcessDailyExecutionEntity, Long> count;
	public static volatile EntityType<ProcessDailyExecutionEntity> class_;
	public static volatile SingularAttribute<ProcessDailyExecutionEntity, LocalDate> day;

}
