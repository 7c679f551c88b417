/*
 * HTTP request methods that can be chosen: GET, POST, PUT, PATCH, DELETE.
 */
package at.lorrorix.flowy.core.enums;

public enum RequestMethodType {

    GET,
    POST,
    PUT,
    PATCH,
    DELETE
}
