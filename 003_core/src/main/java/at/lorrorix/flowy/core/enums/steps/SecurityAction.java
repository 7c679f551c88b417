package at.lorrorix.flowy.core.enums.steps;

/**
 * Picks whether a security step encrypts or decrypts its input.
 */
public enum SecurityAction {
    ENCRYPT,
    DECRYPT
}
