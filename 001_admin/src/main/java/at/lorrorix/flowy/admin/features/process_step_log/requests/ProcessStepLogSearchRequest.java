/*
 * Query parameters for the step log list: optional filters on process, event, step type, step id
 * and status, added to what SearchByDateAndOrderRequest provides. The whole object goes unchanged
 * to the custom repository's find and count.
 */
package at.lorrorix.flowy.admin.features.process_step_log.requests;

import at.lorrorix.flowy.admin.requests.SearchByDateAndOrderRequest;
import at.lorrorix.flowy.core.enums.StepStatus;
import at.lorrorix.flowy.core.enums.StepType;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.springdoc.core.annotations.ParameterObject;

@ParameterObject
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class ProcessStepLogSearchRequest extends SearchByDateAndOrderRequest {

  Long processId;

  Long eventId;

  StepType stepType;

  Integer stepId;

  StepStatus status;
}
