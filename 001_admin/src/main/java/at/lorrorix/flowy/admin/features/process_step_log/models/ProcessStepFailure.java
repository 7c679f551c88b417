package at.lorrorix.flowy.admin.features.process_step_log.models;

import java.time.OffsetDateTime;

/**
 * Element of the single page getFailures returns. processId and count are primitives, so they are
 * never null.
 */
public record ProcessStepFailure(
    long processId,
    String exceptionMessage,
    String exceptionName,
    long count,
    OffsetDateTime firstOccurrence,
    OffsetDateTime lastOccurrence) {}
