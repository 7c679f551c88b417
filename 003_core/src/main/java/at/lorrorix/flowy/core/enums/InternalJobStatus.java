/*
 * Status of an internal job run: in progress, finished, or failed.
 */
package at.lorrorix.flowy.core.enums;

public enum InternalJobStatus {

    IN_PROGRESS,
    FINISHED,
    FAILED
}
