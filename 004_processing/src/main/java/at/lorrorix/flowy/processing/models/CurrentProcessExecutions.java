/*
 * Pairs an instance identifier with a count of process executions.
 */
package at.lorrorix.flowy.processing.models;

public record CurrentProcessExecutions(
        String instanceId,
        long count) {

}
