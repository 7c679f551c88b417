/*
 * Adds creation and modification timestamps to the count inherited from TelemetryCount.
 */
package at.lorrorix.flowy.admin.features.telemetry.models;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class Telemetry extends TelemetryCount {

  private OffsetDateTime createdOn;
  private OffsetDateTime modifiedOn;

  /**
   * Lombok's generated all-args constructor takes only the two timestamps, so this constructor is
   * needed to set count through the parent as well.
   */
  public Telemetry(long count, OffsetDateTime createdOn, OffsetDateTime modifiedOn) {
    super(count);
    this.createdOn = createdOn;
    this.modifiedOn = modifiedOn;
  }
}
