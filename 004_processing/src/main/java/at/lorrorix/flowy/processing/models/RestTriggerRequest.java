/*
 * Collects one REST trigger call's path, method and body size, which are fixed at construction. It
 * also holds three groups of maps (parsed, invalid and raw) for the body, query parameters,
 * headers and path variables.
 */
package at.lorrorix.flowy.processing.models;

import at.lorrorix.flowy.core.enums.RequestMethodType;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@RequiredArgsConstructor
public final class RestTriggerRequest {
    private final String path;
    private final RequestMethodType method;
    private final long bodySize;

    /**
     * The maps are final and start empty, so callers fill them through the getters. Lombok
     * generates no setters for final fields, which leaves userId as the only settable field.
     */
    private final Map<String, Object> body = new HashMap<>();
    private final Map<String, Object> queryParameters = new HashMap<>();
    private final Map<String, Object> headers = new HashMap<>();
    private final Map<String, Object> pathVariables = new HashMap<>();

    private final Map<String, Object> invalidHeaders = new HashMap<>();
    private final Map<String, Object> invalidQueryParameters = new HashMap<>();
    private final Map<String, Object> invalidPathVariables = new HashMap<>();
    private final Map<String, Object> invalidBody = new HashMap<>();

    private final Map<String, Object> rawBody = new HashMap<>();
    private final Map<String, Object> rawQueryParameters = new HashMap<>();
    private final Map<String, Object> rawHeaders = new HashMap<>();
    private final Map<String, Object> rawPathVariables = new HashMap<>();

    /**
     * Stays null until a caller sets it.
     */
    private Long userId;
}
