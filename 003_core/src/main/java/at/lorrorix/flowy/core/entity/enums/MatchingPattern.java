/*
 * Lists where a search term may match within a field value.
 */
package at.lorrorix.flowy.core.entity.enums;

public enum MatchingPattern {
    EXACT,
    BEGINNING,
    END,
    EVERYWHERE,
    BETWEEN
}
