/*
 * Result type for per-trigger telemetry: a trigger's id, name and TriggerType alongside the
 * inherited count and timestamps. TriggerTelemetryMapping lets a native query build instances
 * directly from result-set columns.
 */
package at.lorrorix.flowy.admin.features.telemetry.models;

import at.lorrorix.flowy.core.enums.TriggerType;

import jakarta.persistence.ColumnResult;
import jakarta.persistence.ConstructorResult;
import jakarta.persistence.Embeddable;
import jakarta.persistence.SqlResultSetMapping;

import java.time.OffsetDateTime;

import lombok.Getter;

@Getter
@Embeddable
@SqlResultSetMapping(name = "TriggerTelemetryMapping",
			classes = {
						@ConstructorResult(targetClass = TriggerTelemetry.class,
			 			columns = {
			 					@ColumnResult(name = "triggerId", type = Long.class),
			 					@ColumnResult(name = "triggerName", type = String.class),
								@ColumnResult(name = "triggerType", type = TriggerType.class),
			 					@ColumnResult(name = "count", type = Long.class),
			 					@ColumnResult(name = "createdOn", type = OffsetDateTime.class),
			 					@ColumnResult(name = "modifiedOn", type = OffsetDateTime.class)
			 			})
			 }
)
public class TriggerTelemetry extends Telemetry {

	private long triggerId;
	private String triggerName;
	private TriggerType triggerType;
}
