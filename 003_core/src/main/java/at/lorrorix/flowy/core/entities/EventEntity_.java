/*
 * Static JPA metamodel for EventEntity. The persistence provider fills the volatile static
 * attribute fields when the persistence unit starts, and criteria queries then use them to
 * reference event attributes with type checks instead of raw strings. It extends UpdatableEntity_,
 * which holds the inherited attributes, so only event-specific ones are declared here. Until the
 * provider has initialised the metamodel, every attribute field is still null.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.EventStatus;
import at.lorrorix.flowy.core.enums.EventType;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;
import java.util.Map;

@StaticMetamodel(EventEntity.class)
public abstract class EventEntity_ extends UpdatableEntity_ {

	/**
	 * Each constant equals the Java field name in EventEntity, not the column name, and serves
	 * APIs that take attribute names as strings. Renaming an entity field without updating its
	 * constant makes string-based paths fail at query time.
	 */
	public static final String RECEIVING_INSTANCE_ID = "receivingInstanceId";
	public static final String PROCESS = "process";
	public static final String PROCESSING_START_ON = "processingStartOn";
	public static final String HEARTBEAT = "heartbeat";
	public static final String TRIGGER_ID = "triggerId";
	public static final String TYPE = "type";
	public static final String PRIORITY = "priority";
	public static final String VERSION = "version";
	public static final String RESPOND_SENT = "respondSent";
	public static final String IS_HANDLED = "isHandled";
	public static final String SHOULD_FINISH_BY = "shouldFinishBy";
	public static final String OUTPUT = "output";
	public static final String THREAD_ID = "threadId";
	public static final String INPUT = "input";
	public static final String INSTANCE_ID = "instanceId";
	public static final String PARENT_PROCESS_ID = "parentProcessId";
	public static final String SENT_ON = "sentOn";
	public static final String PARENT_EVENT_ID = "parentEventId";
	public static final String EXCEPTION_STACK_TRACE = "exceptionStackTrace";
	public static final String FINISHED_ON = "finishedOn";
	public static final String EXCEPTION_MESSAGE = "exceptionMessage";
	public static final String STATUS = "status";
	public static final String EXCEPTION_NAME = "exceptionName";

	public static volatile SingularAttribute<EventEntity, String> receivingInstanceId;

	/**
	 * Typed as an attribute to ProcessEntity, so criteria code joins or navigates through it to
	 * reach process attributes rather than comparing a raw id.
	 */
	public static volatile SingularAttribute<EventEntity, ProcessEntity> process;

	public static volatile SingularAttribute<EventEntity, OffsetDateTime> processingStartOn;

	public static volatile SingularAttribute<EventEntity, OffsetDateTime> heartbeat;

	public static volatile SingularAttribute<EventEntity, Long> triggerId;

	public static volatile SingularAttribute<EventEntity, EventType> type;

	public static volatile SingularAttribute<EventEntity, Short> priority;

	public static volatile SingularAttribute<EventEntity, Long> version;

	public static volatile SingularAttribute<EventEntity, Boolean> respondSent;

	public static volatile SingularAttribute<EventEntity, Boolean> isHandled;

	public static volatile SingularAttribute<EventEntity, OffsetDateTime> shouldFinishBy;

	/**
	 * Input and output are whole maps held as singular attributes, so a criteria path compares or
	 * selects the map as one value and cannot reach individual keys through the metamodel.
	 */
	public static volatile SingularAttribute<EventEntity, Map<String, Object>> output;

	public static volatile SingularAttribute<EventEntity, Long> threadId;

	public static volatile SingularAttribute<EventEntity, Map<String, Object>> input;

	public static volatile SingularAttribute<EventEntity, String> instanceId;
	public static volatile SingularAttribute<EventEntity, Long> parentProcessId;
	public static volatile SingularAttribute<EventEntity, OffsetDateTime> sentOn;
	public static volatile SingularAttribute<EventEntity, Long> parentEventId;
	public static volatile SingularAttribute<EventEntity, String> exceptionStackTrace;
	public static volatile SingularAttribute<EventEntity, OffsetDateTime> finishedOn;
	/**
	 * Describes the entity type itself and can be passed where an EntityType is needed, for
	 * example to build a query root.
	 */
	public static volatile EntityType<EventEntity> class_;
	public static volatile SingularAttribute<EventEntity, String> exceptionMessage;
	public static volatile SingularAttribute<EventEntity, EventStatus> status;
	public static volatile SingularAttribute<EventEntity, String> exceptionName;

}
