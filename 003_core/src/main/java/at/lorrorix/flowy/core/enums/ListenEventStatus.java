/*
 * Event status filter for listening: failed, timed out, or all.
 */
package at.lorrorix.flowy.core.enums;

public enum ListenEventStatus {

    FAILED,
    TIMEOUT,
    ALL
}
