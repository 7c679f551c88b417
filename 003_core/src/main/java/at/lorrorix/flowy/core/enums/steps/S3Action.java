package at.lorrorix.flowy.core.enums.steps;

/**
 * Selects one of four bucket operations: LIST, CREATE, READ or DELETE.
 */
public enum S3Action {
    LIST,
    CREATE,
    READ,
    DELETE,
}
