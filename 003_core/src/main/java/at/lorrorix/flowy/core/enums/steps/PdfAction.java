package at.lorrorix.flowy.core.enums.steps;

/**
 * Selects one of five PDF operations, ranging from generating to merging.
 */
public enum PdfAction {
    GENERATE,
    GET_PAGE_COUNT,
    GET_PAGE_AS_PICTURE,
    GET_TEXT,
    MERGE
}
