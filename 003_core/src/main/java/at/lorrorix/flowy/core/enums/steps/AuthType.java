/*
 * Lists the two authentication schemes, BASIC and BEARER, that a step can select.
 */
package at.lorrorix.flowy.core.enums.steps;

public enum AuthType {
    BASIC,
    BEARER
}
