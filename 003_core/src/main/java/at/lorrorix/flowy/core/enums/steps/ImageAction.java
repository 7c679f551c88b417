package at.lorrorix.flowy.core.enums.steps;

/**
 * Selects one of six image operations, ranging from rescaling to cropping.
 */
public enum ImageAction {
    RESCALE,
    INFO,
    CONVERT,
    DOWNLOAD,
    FROM_TEMPLATE,
    CROP
}
