/*
 * Field validation error that also carries the id of the step it belongs to; the controller advice
 * builds it.
 */
package at.lorrorix.flowy.admin.handlers;

import at.lorrorix.flowy.admin.models.ValidationError;

import lombok.Getter;

@Getter
final class StepValidationError extends ValidationError {

    private final long stepId;

    StepValidationError(final String field, final String error, final long stepId) {
        super(field, error);
        this.stepId = stepId;
    }

}
