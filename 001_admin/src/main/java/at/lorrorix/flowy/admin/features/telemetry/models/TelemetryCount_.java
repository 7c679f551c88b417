/*
 * JPA static metamodel for TelemetryCount: the persistence provider fills the volatile attribute
 * fields at startup, and the string constants name the count attribute and the result mapping.
 */
package at.lorrorix.flowy.admin.features.telemetry.models;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TelemetryCount.class)
public abstract class TelemetryCount_ {

	public static volatile SingularAttribute<TelemetryCount, Long> count;
	public static volatile EmbeddableType<TelemetryCount> class_;

	public static final String COUNT = "count";
	public static final String MAPPING_TELEMETRY_COUNT_MAPPING = "TelemetryCountMapping";

}
