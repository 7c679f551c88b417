/*
 * Turns an HTTP request into a curl command line that is used as a debug log. The build method
 * runs prepareUrl, prepareHeaders and prepareBody in that order; each appends tokens to the shared
 * result list, and the list is joined with single spaces. For example, POST to U with the header
 * Content-Type: application/json and the string body {} yields: curl --request POST 'U' --header
 * 'Content-Type: application/json' --data '{}'. Because the list is kept on the instance, a second
 * build call would repeat every token, so each instance builds once.
 */
package at.lorrorix.flowy.processing.components.steps.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.lang.NonNull;

/**
 * Contains the logic to create a request as a string.
 */
class CurlBuilder {
  private final HttpMethod method;
  private final String url;
  private final HttpHeaders httpHeaders;
  private final Object body;
  private final ObjectMapper objectMapper;
  /**
   * Collects the command tokens in output order and grows with every prepare call.
   */
  private final List<String> result = new ArrayList<>();

  CurlBuilder(
      @NonNull final HttpMethod method,
      @NonNull final String url,
      final HttpHeaders httpHeaders,
      final Object body,
      final ObjectMapper objectMapper) {
    this.method = method;
    this.url = url;
    this.httpHeaders = httpHeaders;
    this.body = body;
    this.objectMapper = objectMapper;
  }

  String build() throws JsonProcessingException {
    prepareUrl();
    prepareHeaders();
    prepareBody();
    return String.join(" ", result);
  }

  private void prepareUrl() {
    result.add("curl --request");
    result.add(method.name());
    result.add("'" + url + "'");
  }

  /**
   * A header with several values produces one --header pair per value.
   */
  private void prepareHeaders() {
    if (httpHeaders == null) {
      return;
    }
    httpHeaders.forEach(
        (name, values) ->
            values.forEach(
                value -> {
                  result.add("--header");
                  result.add("'" + name + ": " + value + "'");
                }));
  }

  private void prepareBody() throws JsonProcessingException {
    // Without headers there is no content type to choose a form, so the body is left out even when
    // it is present.
    if (httpHeaders == null || body == null) {
      return;
    }
    final MediaType contentType = httpHeaders.getContentType();
    // MediaType equality also compares parameters, so a content type that carries a boundary
    // parameter does not match here and falls through to the plain --data form.
    if (MediaType.MULTIPART_FORM_DATA.equals(contentType)) {
      if (body instanceof final Map<?, ?> bodyMap) {
        bodyMap.forEach(
            (name, value) -> {
              // A list value expands into repeated fields. For example, {"a": [1, 2]} produces
              // --form 'a="1"' --form 'a="2"'.
              if (value instanceof final List<?> values) {
                values.forEach(
                    v -> {
                      result.add("--form");
                      result.add("'" + name + "=\"" + v + "\"'");
                    });
              } else {
                result.add("--form");
                result.add("'" + name + "=\"" + value + "\"'");
              }
            });
      } else {
        addBodyAsString();
      }
    } else if (MediaType.APPLICATION_FORM_URLENCODED.equals(contentType)) {
      if (body instanceof final Map<?, ?> bodyMap) {
        bodyMap.forEach(
            (name, value) -> {
              if (value instanceof final List<?> values) {
                values.forEach(
                    v -> {
                      result.add("--data-urlencode");
                      result.add("'" + name + "=" + v + "'");
                    });
              } else {
                result.add("--data-urlencode");
                result.add("'" + name + "=" + value + "'");
              }
            });
      } else {
        addBodyAsString();
      }
    } else {
      addBodyAsString();
    }
  }

  /**
   * A String body is used verbatim. Any other body, such as a GraphqlBody record, is serialized to
   * JSON with the ObjectMapper.
   */
  private void addBodyAsString() throws JsonProcessingException {
    result.add("--data");
    if (body instanceof final String bodyString) {
      result.add("'" + bodyString + "'");
    } else {
      result.add("'" + objectMapper.writeValueAsString(body) + "'");
    }
  }
}
