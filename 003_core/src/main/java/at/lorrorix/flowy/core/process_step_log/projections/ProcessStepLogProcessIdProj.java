/*
 * Base projection that reads only a step log's process id; the other step log projections extend
 * it.
 */
package at.lorrorix.flowy.core.process_step_log.projections;

public interface ProcessStepLogProcessIdProj {
    Long getProcessId();
}
