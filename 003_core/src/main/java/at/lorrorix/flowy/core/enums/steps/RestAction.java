package at.lorrorix.flowy.core.enums.steps;

/**
 * Names the HTTP method that a REST step sends.
 */
public enum RestAction {
    GET,
    POST,
    PUT,
    PATCH,
    DELETE
}
