/*
 * Selects which of four operations, create, list, update or delete, a step performs.
 */
package at.lorrorix.flowy.core.enums.steps;

public enum CloudFrontAction {
    CREATE,
    LIST,
    UPDATE,
    DELETE
}
