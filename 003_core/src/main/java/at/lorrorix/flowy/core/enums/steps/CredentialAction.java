/*
 * Selects one of four credential operations: create, update, disable or enable.
 */
package at.lorrorix.flowy.core.enums.steps;

public enum CredentialAction {
    CREATE,
    UPDATE,
    DISABLE,
    ENABLE
}
