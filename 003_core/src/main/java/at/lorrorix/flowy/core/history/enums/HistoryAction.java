package at.lorrorix.flowy.core.history.enums;

/**
 * What was done to a resource in a history entry. Stored by constant name.
 */
public enum HistoryAction {
    CREATE,
    EDIT,
    DELETE,
    ENABLE,
    DISABLE
}
