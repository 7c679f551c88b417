/*
 * Two-valued switch marking something as either active or inactive.
 */
package at.lorrorix.flowy.core.enums;

public enum ActiveStatus {

    ACTIVE,
    INACTIVE
}
