/*
 * Row type of the step log list: the service passes this class to the order-field validation and
 * returns its instances from the custom repository's find.
 */
package at.lorrorix.flowy.admin.features.process_step_log.models;

import at.lorrorix.flowy.admin.annotations.OrderExclude;
import at.lorrorix.flowy.core.enums.StepStatus;
import at.lorrorix.flowy.core.enums.StepType;

import java.time.OffsetDateTime;

public record ProcessStepLog(
    Long id,
    Long processId,
    Long eventId,
    @OrderExclude Long childEventId,
    String instanceId,
    Integer stepId,
    StepStatus status,
    StepType stepType,
    OffsetDateTime finishedOn,
    OffsetDateTime createdOn,
    // flags
    @OrderExclude boolean isExistException,
    @OrderExclude boolean isExistDebugLog
    ) {}
