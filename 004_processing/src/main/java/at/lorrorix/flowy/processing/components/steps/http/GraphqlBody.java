/*
 * GraphQL request body; null query or variables are left out of the JSON.
 */
package at.lorrorix.flowy.processing.components.steps.http;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
record GraphqlBody(String query, Map<String, Object> variables) {}
