package at.lorrorix.flowy.core.enums.steps;

/**
 * Selects one of eight user operations, ranging from account creation to lookups by role.
 */
public enum UserAction {
    CREATE_USER,
    CHECK_EMAIL_AVAILABILITY,
    GENERATE_API_KEY,
    VALIDATE_API_KEY,
    VALIDATE_PASSWORD,
    GET_USER_DETAILS,
    GET_USER_ROLES,
    GET_USERS_BY_ROLES
}
