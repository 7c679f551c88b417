/*
 * Embeddable holder for a single long count. It also declares the TelemetryCountMapping result
 * mapping, which turns a native query's count column into a TelemetryCount through the
 * one-argument Lombok constructor.
 */
package at.lorrorix.flowy.admin.features.telemetry.models;

import jakarta.persistence.ColumnResult;
import jakarta.persistence.ConstructorResult;
import jakarta.persistence.Embeddable;
import jakarta.persistence.SqlResultSetMapping;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Embeddable
@AllArgsConstructor
@NoArgsConstructor
@SqlResultSetMapping(name = "TelemetryCountMapping",
    classes = {
        @ConstructorResult(targetClass = TelemetryCount.class,
            columns = {
                @ColumnResult(name = "count", type = Long.class)
            }
        )
    }
)
public class TelemetryCount {

  private long count;
}
