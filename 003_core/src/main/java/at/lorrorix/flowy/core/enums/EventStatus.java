/*
 * States an event can hold, from NEW through processing, holds and interruption to its outcomes.
 */
package at.lorrorix.flowy.core.enums;

public enum EventStatus {

    NEW,
    FETCHED,
    IN_PROGRESS,
    ON_HOLD,
    INTERRUPT_REQUEST,
    FAILED,
    SUCCESSFUL,
    PROCESS_INACTIVE,
    TIMEOUT,
    INTERRUPT_ACKNOWLEDGED,
    VALIDATION_FAILED
}
