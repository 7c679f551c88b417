package at.lorrorix.flowy.core.enums.steps;

/**
 * Selects one of five document store operations, with COUNT among them.
 */
public enum MongodbAction {
    FIND,
    INSERT,
    UPDATE,
    DELETE,
    COUNT
}
