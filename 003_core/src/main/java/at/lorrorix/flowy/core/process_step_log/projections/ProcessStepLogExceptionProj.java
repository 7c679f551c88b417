/*
 * Projection of a step log's process id plus the message, stack trace and name of its recorded
 * exception.
 */
package at.lorrorix.flowy.core.process_step_log.projections;

public interface ProcessStepLogExceptionProj extends ProcessStepLogProcessIdProj {
    String getExceptionMessage();
    String getExceptionStackTrace();
    String getExceptionName();
}
