/*
 * Static JPA metamodel for TriggerEventHandlerListenProcessEntity. It has attributes for both link
 * ends, and the provider fills them at startup. Inherited attributes come from CreatableEntity_.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TriggerEventHandlerListenProcessEntity.class)
public abstract class TriggerEventHandlerListenProcessEntity_ extends CreatableEntity_ {

	public static final String LISTEN_PROCESS = "listenProcess";
	public static final String TRIGGER_EVENT_HANDLER = "triggerEventHandler";

	/**
	 * Typed attributes for joining or filtering links by the process or by the handler.
	 */
	public static volatile SingularAttribute<TriggerEventHandlerListenProcessEntity, ProcessEntity> listenProcess;
	public static volatile SingularAttribute<TriggerEventHandlerListenProcessEntity, TriggerEventHandlerEntity> triggerEventHandler;

	public static volatile EntityType<TriggerEventHandlerListenProcessEntity> class_;

}
