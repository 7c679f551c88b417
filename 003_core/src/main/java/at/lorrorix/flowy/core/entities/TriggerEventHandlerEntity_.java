/*
 * Static JPA metamodel for TriggerEventHandlerEntity, used in criteria queries. Its string
 * constants must match the field names. The provider fills the static attributes when the
 * persistence unit starts. Shared trigger attributes are inherited from TriggerBase_.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.ListenEventStatus;
import at.lorrorix.flowy.core.enums.ListenEventType;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(TriggerEventHandlerEntity.class)
public abstract class TriggerEventHandlerEntity_ extends TriggerBase_ {

	public static final String PROCESS = "process";
	public static final String LISTEN_START_DATE = "listenStartDate";
	public static final String RESOURCE_ROLES = "resourceRoles";
	public static final String LISTEN_TYPE = "listenType";
	public static final String TRIGGER_EVENT_HANDLER_LISTEN_PROCESSES = "triggerEventHandlerListenProcesses";
	public static final String LISTEN_STATUS = "listenStatus";

	public static volatile SingularAttribute<TriggerEventHandlerEntity, ProcessEntity> process;
	public static volatile SingularAttribute<TriggerEventHandlerEntity, OffsetDateTime> listenStartDate;
	public static volatile SetAttribute<TriggerEventHandlerEntity, ResourceRoleEntity> resourceRoles;
	public static volatile SingularAttribute<TriggerEventHandlerEntity, ListenEventType> listenType;
	/**
	 * Set attribute for joining from a handler to its link rows, and from there to the processes
	 * it listens to.
	 */
	public static volatile SetAttribute<TriggerEventHandlerEntity, TriggerEventHandlerListenProcessEntity> triggerEventHandlerListenProcesses;
	public static volatile SingularAttribute<TriggerEventHandlerEntity, ListenEventStatus> listenStatus;

	/**
	 * Entity type descriptor, null until the provider starts.
	 */
	public static volatile EntityType<TriggerEventHandlerEntity> class_;

}
