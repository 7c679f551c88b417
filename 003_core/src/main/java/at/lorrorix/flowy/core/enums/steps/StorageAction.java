package at.lorrorix.flowy.core.enums.steps;

/**
 * Picks whether a storage step reads a value or upserts it.
 */
public enum StorageAction {
    GET,
    UPSERT
}
