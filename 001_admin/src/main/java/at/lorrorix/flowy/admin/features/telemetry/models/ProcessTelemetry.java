/*
 * Result holder that pairs one process's id and name with the count and timestamps from Telemetry;
 * the constructor forwards count, createdOn and modifiedOn to the parent.
 */
package at.lorrorix.flowy.admin.features.telemetry.models;

import java.time.OffsetDateTime;

import lombok.Getter;

@Getter
public final class ProcessTelemetry extends Telemetry {

  private final long processId;
  private final String processName;

  public ProcessTelemetry(
        final long processId,
        final String processName,
        final long count,
        final OffsetDateTime createdOn,
        final OffsetDateTime modifiedOn) {
    super(count, createdOn, modifiedOn);
    this.processId = processId;
    this.processName = processName;
  }
}
