/*
 * Bundles an incoming REST request's URL, method, query parameters, body, headers, path parameters
 * and optional user id. Headers, query parameters, path variables and body entries classed as
 * invalid are kept apart in their own maps.
 */
package at.lorrorix.flowy.processing.models;

import at.lorrorix.flowy.core.enums.RequestMethodType;

import java.util.Map;

public record EventRestRequestInput(
        String url,
        RequestMethodType method,
        Map<String, Object> queryParameters,
        Map<String, Object> requestBody,
        Map<String, Object> headers,
        Long userId,
        Map<String, Object> pathParameters,
        Map<String, Object> invalidHeaders,
        Map<String, Object> invalidQueryParameters,
        Map<String, Object> invalidPathVariables,
        Map<String, Object> invalidBody) {

}
