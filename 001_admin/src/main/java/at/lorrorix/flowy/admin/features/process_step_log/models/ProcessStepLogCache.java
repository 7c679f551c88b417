/*
 * Response of getCache; holds the projection's cache value unchanged, typed as Object.
 */
package at.lorrorix.flowy.admin.features.process_step_log.models;

public record ProcessStepLogCache(Object cache) {}
