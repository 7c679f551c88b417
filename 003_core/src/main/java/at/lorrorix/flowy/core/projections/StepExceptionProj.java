/*
 * Projection of an id with the message, stack trace and name of a recorded exception.
 */
package at.lorrorix.flowy.core.projections;

public interface StepExceptionProj extends IdProj {
    String getExceptionMessage();
    String getExceptionStackTrace();
    String getExceptionName();
}
