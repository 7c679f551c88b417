/*
 * Read-only projection of a process step log's process id together with its cache value.
 */
package at.lorrorix.flowy.core.process_step_log.projections;

public interface ProcessStepLogCacheProj extends ProcessStepLogProcessIdProj {
    Object getCache();
}
