package at.lorrorix.flowy.core.enums.steps;

/**
 * Selects the kind of SQL statement a database step runs, with CUSTOM among the choices.
 */
public enum JdbcAction {
    SELECT,
    UPDATE,
    INSERT,
    DELETE,
    CUSTOM
}
