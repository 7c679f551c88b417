package at.lorrorix.flowy.core.components;

/**
 * Validation message of one step, sent as JSON so that clients can tell which step it belongs to.
 */
public record StepErrorMessage(int stepId, String message) {
}
