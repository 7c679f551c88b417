package at.lorrorix.flowy.core.enums.steps;

/**
 * Selects the Teams step operation: AUTH, SEND or FETCH.
 */
public enum MsTeamsAction {
    AUTH,
    SEND,
    FETCH
}
