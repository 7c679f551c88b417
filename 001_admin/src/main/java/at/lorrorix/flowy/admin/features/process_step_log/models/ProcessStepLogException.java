/*
 * Response of getException: message, stack trace and name, taken from the projection in that
 * order.
 */
package at.lorrorix.flowy.admin.features.process_step_log.models;

public record ProcessStepLogException(String message, String stackTrace, String name) {}
