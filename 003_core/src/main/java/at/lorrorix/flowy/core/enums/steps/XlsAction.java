package at.lorrorix.flowy.core.enums.steps;

/**
 * Picks the direction of conversion between spreadsheet files and JSON.
 */
public enum XlsAction {
    XLS_TO_JSON,
    JSON_TO_XLS
}
