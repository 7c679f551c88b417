package at.lorrorix.flowy.core.enums.steps;

/**
 * Picks whether a zip step compresses or decompresses.
 */
public enum ZipAction {
    COMPRESS,
    DECOMPRESS
}
