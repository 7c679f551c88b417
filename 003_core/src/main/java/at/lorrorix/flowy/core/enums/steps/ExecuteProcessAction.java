package at.lorrorix.flowy.core.enums.steps;

/**
 * Selects how a process is run: SYNC, ASYNC or INLINE.
 */
public enum ExecuteProcessAction {
    SYNC,
    ASYNC,
    INLINE,
}
