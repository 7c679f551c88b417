package at.lorrorix.flowy.core.enums.steps;

/**
 * Holds the single formatting option, DECIMAL_FORMAT, that a step can request.
 */
public enum FormattingAction {
    DECIMAL_FORMAT
}
