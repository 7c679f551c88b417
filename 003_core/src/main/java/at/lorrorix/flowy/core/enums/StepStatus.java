/*
 * Result state of a process step: failed, successful, caught, or running.
 */
package at.lorrorix.flowy.core.enums;

public enum StepStatus {

    FAILED,
    SUCCESSFUL,
    CAUGHT,
    IN_PROGRESS
}
