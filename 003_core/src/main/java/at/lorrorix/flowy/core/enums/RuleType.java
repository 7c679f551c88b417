/*
 * Validation rule kinds: length, value and size bounds, or a regex.
 */
package at.lorrorix.flowy.core.enums;

public enum RuleType {

    MIN_LENGTH,
    MAX_LENGTH,
    MIN_VALUE,
    MAX_VALUE,
    MIN_SIZE,
    MAX_SIZE,
    REGEX
}
