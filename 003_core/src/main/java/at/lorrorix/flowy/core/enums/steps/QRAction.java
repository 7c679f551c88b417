package at.lorrorix.flowy.core.enums.steps;

/**
 * Picks whether a QR step generates a code or decodes one.
 */
public enum QRAction {
    GENERATE,
    DECODE
}
