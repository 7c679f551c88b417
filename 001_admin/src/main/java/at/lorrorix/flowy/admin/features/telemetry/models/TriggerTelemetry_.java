/*
 * Static metamodel for TriggerTelemetry that exposes its three trigger attributes and matching
 * name constants; it inherits count and COUNT from TelemetryCount_.
 */
package at.lorrorix.flowy.admin.features.telemetry.models;

import at.lorrorix.flowy.core.enums.TriggerType;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TriggerTelemetry.class)
public abstract class TriggerTelemetry_ extends TelemetryCount_ {

	public static volatile SingularAttribute<TriggerTelemetry, Long> triggerId;
	public static volatile SingularAttribute<TriggerTelemetry, String> triggerName;
	public static volatile SingularAttribute<TriggerTelemetry, TriggerType> triggerType;

	/**
	 * Hides the inherited class_ so the embeddable type is typed to TriggerTelemetry rather than
	 * TelemetryCount.
	 */
	public static volatile EmbeddableType<TriggerTelemetry> class_;

	public static final String TRIGGER_ID = "triggerId";
	public static final String TRIGGER_NAME = "triggerName";
	public static final String TRIGGER_TYPE = "triggerType";

	/**
	 * Has to equal the mapping name declared on TriggerTelemetry for lookups by name to succeed.
	 */
	public static final String MAPPING_TRIGGER_TELEMETRY_MAPPING = "TriggerTelemetryMapping";

}
