package at.lorrorix.flowy.core.enums.steps;

/**
 * Picks the form, JSON, string or Base64, that a cached file is read into.
 */
public enum FlowyCacheAction {
    FILE_TO_JSON,
    FILE_TO_STRING,
    FILE_TO_BASE64
}
