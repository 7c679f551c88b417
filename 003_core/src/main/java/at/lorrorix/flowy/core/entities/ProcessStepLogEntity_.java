/*
 * Static JPA metamodel for ProcessStepLogEntity, used by criteria queries to refer to the step
 * log's persistent attributes. Each string constant holds the entity attribute name for
 * string-based paths. Each volatile static field is a typed handle that the persistence provider
 * fills when the persistence unit starts, so the handles are null before then. Attributes declared
 * higher up are reached through CreatableEntity_.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.StepStatus;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.history.entities.HistoryEntity;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;
import java.util.Map;

@StaticMetamodel(ProcessStepLogEntity.class)
public abstract class ProcessStepLogEntity_ extends CreatableEntity_ {

	public static final String PROCESS = "process";
	public static final String CACHE = "cache";
	public static final String STEP_TYPE = "stepType";
	public static final String CHILD_EVENT_ID = "childEventId";
	public static final String STEP_ID = "stepId";
	public static final String HISTORY = "history";
	public static final String INSTANCE_ID = "instanceId";
	public static final String DEBUG_LOG = "debugLog";
	public static final String FINISHED_ON = "finishedOn";
	public static final String EXCEPTION_STACK_TRACE = "exceptionStackTrace";
	public static final String EVENT = "event";
	public static final String EXCEPTION_MESSAGE = "exceptionMessage";
	public static final String STATUS = "status";
	public static final String EXCEPTION_NAME = "exceptionName";

	/**
	 * A typed handle lets the compiler check the path: root.get(ProcessStepLogEntity_.process)
	 * yields a path to ProcessEntity, while root.get(PROCESS) gives no type check.
	 */
	public static volatile SingularAttribute<ProcessStepLogEntity, ProcessEntity> process;
	/**
	 * The map is declared as a SingularAttribute, so it is one basic value of the entity rather
	 * than a collection association, and criteria queries cannot join through it.
	 */
	public static volatile SingularAttribute<ProcessStepLogEntity, Map<String, Object>> cache;
	public static volatile SingularAttribute<ProcessStepLogEntity, StepType> stepType;
	public static volatile SingularAttribute<ProcessStepLogEntity, Long> childEventId;
	public static volatile SingularAttribute<ProcessStepLogEntity, Integer> stepId;
	public static volatile SingularAttribute<ProcessStepLogEntity, HistoryEntity> history;
	public static volatile SingularAttribute<ProcessStepLogEntity, String> instanceId;
	public static volatile SingularAttribute<ProcessStepLogEntity, String> debugLog;
	public static volatile SingularAttribute<ProcessStepLogEntity, OffsetDateTime> finishedOn;
	public static volatile SingularAttribute<ProcessStepLogEntity, String> exceptionStackTrace;
	public static volatile SingularAttribute<ProcessStepLogEntity, EventEntity> event;
	/**
	 * class_ is an EntityType rather than a MappedSuperclassType, which marks ProcessStepLogEntity
	 * as an entity that can serve as a query root.
	 */
	public static volatile EntityType<ProcessStepLogEntity> class_;
	public static volatile SingularAttribute<ProcessStepLogEntity, String> exceptionMessage;
	public static volatile SingularAttribute<ProcessStepLogEntity, StepStatus> status;
	public static volatile SingularAttribute<ProcessStepLogEntity, String> exceptionName;
}
