package at.lorrorix.flowy.admin.features.process_step_log.models;

import java.time.OffsetDateTime;

/**
 * Element of the single page getFailures returns. processId is null for the failures of a deleted
 * process (its step logs are kept without it); count is a primitive, so it is never null.
 */
public record ProcessStepFailure(
    Long processId,
    String exceptionMessage,
    String exceptionName,
    long count,
    OffsetDateTime firstOccurrence,
    OffsetDateTime lastOccurrence) {}
