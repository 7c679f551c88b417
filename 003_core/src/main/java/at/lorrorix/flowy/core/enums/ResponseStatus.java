/*
 * Outcome of a response, reported as either success or failure.
 */
package at.lorrorix.flowy.core.enums;

public enum ResponseStatus {

    SUCCESS,
    FAILED
}
