package at.lorrorix.flowy.core.enums.steps;

/**
 * Selects one of three directory operations: BIND, SEARCH or MODIFY.
 */
public enum LdapAction {

    BIND,
    SEARCH,
    MODIFY

}
