/*
 * Projection of a step log's process id and its debug log text.
 */
package at.lorrorix.flowy.core.process_step_log.projections;

public interface ProcessStepLogDebugLogProj extends ProcessStepLogProcessIdProj {
    String getDebugLog();
}
