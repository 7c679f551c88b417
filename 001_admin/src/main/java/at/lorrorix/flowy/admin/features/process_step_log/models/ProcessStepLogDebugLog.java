/*
 * Response of getDebugLog, carrying the projection's debug log text as is.
 */
package at.lorrorix.flowy.admin.features.process_step_log.models;

public record ProcessStepLogDebugLog(String debugLog) {}
