package at.lorrorix.flowy.core.enums.steps;

/**
 * Orders four error correction levels from LOW to HIGH, and ordinal() follows that order.
 */
public enum ErrorCorrectionLevel {
    LOW,
    MEDIUM,
    QUARTILE,
    HIGH
}
