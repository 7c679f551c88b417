/*
 * Rounding direction choice: down, up, or SMART.
 */
package at.lorrorix.flowy.core.enums;

public enum RoundingType {

    DOWN,
    UP,
    SMART
}
