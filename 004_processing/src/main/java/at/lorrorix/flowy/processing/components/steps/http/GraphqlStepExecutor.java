/*
 * Sends a GraphQL request as an HTTP POST for a workflow step. The URL, each header and each
 * variable are evaluated as scripts against the event's cache variables and the loaded
 * credentials. A curl debug log is recorded with encrypted credential values masked, and then the
 * request is sent. The response body and the status name are both written to the cache, whether
 * the call succeeded or returned an HTTP error status. Masking evaluates the affected scripts a
 * second time with masked credential values, so a script that refers to an encrypted field runs
 * twice.
 */
package at.lorrorix.flowy.processing.components.steps.http;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.ScriptEngineType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.MapCredentials;
import at.lorrorix.flowy.core.models.steps.properties.GraphqlStepProperties;
import at.lorrorix.flowy.processing.components.RestTemplateManager;
import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.components.steps.StepExecutor;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;

@Slf4j
@Component
@RequiredArgsConstructor
public final class GraphqlStepExecutor implements StepExecutor<GraphqlStepProperties> {

  private final StepsCache stepsCache;
  private final ScriptEngineFactory scriptEngineFactory;
  private final CredentialsManager credentialsManager;
  private final ObjectMapper objectMapper;
  private final ScriptVariablesApplier scriptVariablesApplier;
  private final RestTemplateManager restTemplateManager;

  @Override
  public StepType getType() {
    return StepType.GRAPHQL;
  }

  @SneakyThrows
  @Override
  public void execute(final StepArguments<GraphqlStepProperties> stepArguments) {

    final GraphqlStepProperties properties = stepArguments.getStep().getProperties();

    // The engine is resolved first because the URL, the headers and the variables are all
    // evaluated through it.
    final ScriptEngine scriptEngine = getScriptEngine(stepArguments);

    // Credentials are loaded once and shared by the URL, header and body scripts.
    final MapCredentials mapCredentials = getCredentialValues(stepArguments);

    final String url = createUrl(stepArguments, mapCredentials.getValues(), scriptEngine);
    final HttpHeaders headers =
        createHeaders(stepArguments, mapCredentials.getValues(), scriptEngine);
    final Object body = createBody(stepArguments, mapCredentials.getValues(), scriptEngine);

    // The debug log is set before the request, so it is already present even when the exchange
    // throws.
    setCurlDebugLog(stepArguments, mapCredentials, scriptEngine, url, headers, body);

    // The credential name key and the timeout select the RestTemplate. getTimeout must not return
    // null, because intValue is called on it.
    final var restTemplate = restTemplateManager.getRestTemplate(
        stepsCache.safeGet(
            stepArguments.getEventEntity().getId(), properties.getCredentialName(), String.class),
        properties.getTimeout().intValue());

    // Error statuses raised as HttpStatusCodeException are stored like a normal response and do
    // not fail the step. Any other exception from the exchange propagates.
    try {
      final ResponseEntity<String> responseEntity =
          restTemplate.exchange(
              url, HttpMethod.POST, new HttpEntity<>(body, headers), String.class);
      writeResult(responseEntity, stepArguments);
    } catch (final HttpStatusCodeException httpStatusCodeException) {
      writeResult(httpStatusCodeException, stepArguments);
    }
  }

  private ScriptEngine getScriptEngine(
      final StepArguments<GraphqlStepProperties> stepArguments) {
    final GraphqlStepProperties properties = stepArguments.getStep().getProperties();
    // A script engine set on the step overrides the default carried by the step arguments.
    final ScriptEngineType type =
        Objects.isNull(properties.getScriptEngine())
            ? stepArguments.getScriptEngine()
            : properties.getScriptEngine();

    return scriptEngineFactory.get(type);
  }

  private MapCredentials getCredentialValues(
      final StepArguments<GraphqlStepProperties> stepArguments) {
    final GraphqlStepProperties properties = stepArguments.getStep().getProperties();
    final String credentialName =
        stepsCache.safeGet(
            stepArguments.getEventEntity().getId(), properties.getCredentialName(), String.class);
    // With no credential name, empty values and no encrypted fields are used, so none of the
    // masking methods ever re-evaluates a script.
    return credentialName != null
        ? credentialsManager.getMapCredentials(credentialName)
        : new MapCredentials(new HashMap<>(), new ArrayList<>());
  }

  private String createUrl(
      final StepArguments<GraphqlStepProperties> stepArguments,
      final Map<String, Object> credentialValues,
      final ScriptEngine scriptEngine) {
    final GraphqlStepProperties properties = stepArguments.getStep().getProperties();
    // The URL script must evaluate to a String; any other result type throws ClassCastException.
    return (String)
        executeScript(stepArguments, properties.getTargetUrl(), credentialValues, scriptEngine);
  }

  private HttpHeaders createHeaders(
      final StepArguments<GraphqlStepProperties> stepArguments,
      final Map<String, Object> credentialValues,
      final ScriptEngine scriptEngine) {
    final GraphqlStepProperties properties = stepArguments.getStep().getProperties();
    final var httpHeaders = new HttpHeaders();
    // Each header value is a script evaluated separately, with the same cache variables and
    // credentials as the URL.
    if (properties.getHeaders() != null) {
      properties
          .getHeaders()
          .forEach(
              (name, script) -> {
                final var header =
                    (String) executeScript(stepArguments, script, credentialValues, scriptEngine);
                httpHeaders.add(name, header);
              });
    }
    // JSON is the default only when no header script set a Content-Type. In that case CurlBuilder
    // renders the body with --data.
    if (httpHeaders.getContentType() == null) {
      httpHeaders.setContentType(MediaType.APPLICATION_JSON);
    }
    return httpHeaders;
  }

  private Object createBody(
      final StepArguments<GraphqlStepProperties> stepArguments,
      final Map<String, Object> credentialValues,
      final ScriptEngine scriptEngine) {

    final GraphqlStepProperties properties = stepArguments.getStep().getProperties();

    final var variables = new HashMap<String, Object>();

    // Variables whose script is null are left out entirely. The query text is passed as given and
    // is not evaluated.
    if (properties.getVariables() != null && !properties.getVariables().isEmpty()) {
      properties
          .getVariables()
          .forEach(
              (name, value) -> {
                if (value != null) {
                  variables.put(
                      name, executeScript(stepArguments, value, credentialValues, scriptEngine));
                }
              });
    }

    // When there are no variables, the map is empty but not null, so NON_NULL still serializes it
    // as "variables":{}.
    return new GraphqlBody(properties.getQuery(), variables);
  }

  private void writeResult(
      final ResponseEntity<String> responseEntity,
      final StepArguments<GraphqlStepProperties> stepArguments)
      throws JsonProcessingException {
    // The body is parsed into a generic structure only when the content type includes
    // application/json, which also matches "application/json;charset=UTF-8". Any other body is
    // stored as the raw string.
    final Object response =
        responseEntity.getHeaders().getContentType() != null
                && responseEntity.getHeaders().getContentType().includes(MediaType.APPLICATION_JSON)
            ? objectMapper.readValue(responseEntity.getBody(), Object.class)
            : responseEntity.getBody();
    writeResult(response, responseEntity.getStatusCode(), stepArguments);
  }

  private void writeResult(
      final HttpStatusCodeException exception,
      final StepArguments<GraphqlStepProperties> stepArguments) {
    // Error bodies are stored as the raw string and are never parsed as JSON.
    writeResult(exception.getResponseBodyAsString(), exception.getStatusCode(), stepArguments);
  }

  private void writeResult(
      final Object response,
      final HttpStatusCode httpStatusCode,
      final StepArguments<GraphqlStepProperties> stepArguments) {

    final GraphqlStepProperties properties = stepArguments.getStep().getProperties();

    stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), response);

    // Stores the enum name, for example 404 becomes "NOT_FOUND". A status code with no HttpStatus
    // constant makes valueOf throw IllegalArgumentException after the response has already been
    // stored.
    final String httpStatus = HttpStatus.valueOf(httpStatusCode.value()).name();
    stepsCache.set(stepArguments.getEventEntity().getId(), properties.getResponseCode(), httpStatus);
  }

  private Object executeScript(
      final StepArguments<GraphqlStepProperties> stepArguments,
      final String script,
      final Map<String, Object> credentials,
      final ScriptEngine scriptEngine) {

    final var variables = new HashMap<String, Object>();
    // The cache variables are substituted into the script text by the applier and also passed to
    // the engine as variables. Credentials are added after the cache variables, so a credential
    // overrides a cache variable with the same name.
    final Map<String, Object> cacheVariables = stepsCache.get(stepArguments.getEventEntity().getId());

    final String preparedScript = scriptVariablesApplier.apply(script, cacheVariables, credentials);

    variables.putAll(cacheVariables);
    variables.putAll(credentials);

    final ScriptBody scriptBody =
        ScriptBody.builder().resultScript(preparedScript).variables(variables).build();

    return scriptEngine.execute(scriptBody);
  }

  /**
   * If it contains any encrypted values, mask them, otherwise return the values used for the http
   * request.
   */
  private String createMaskedUrl(
      final MapCredentials mapCredentials,
      final StepArguments<GraphqlStepProperties> stepArguments,
      final ScriptEngine scriptEngine,
      final String url) {
    final var properties = stepArguments.getStep().getProperties();
    final boolean containsEncryptedValue =
        mapCredentials.getEncryptedFields().stream()
            .anyMatch(
                ef -> {
                  // A script refers to an encrypted field as "#" followed by its name. For
                  // example, the field "token" is detected when the URL script contains "#token".
                  // This is a substring match, so a field "tok" would match as well.
                  final String credential = "#" + ef;
                  return properties.getTargetUrl().contains(credential);
                });
    return containsEncryptedValue
        ? createUrl(stepArguments, mapCredentials.getMaskedValues(), scriptEngine)
        : url;
  }

  private HttpHeaders createMaskedHeaders(
      final MapCredentials mapCredentials,
      final StepArguments<GraphqlStepProperties> stepArguments,
      final ScriptEngine scriptEngine,
      final HttpHeaders headers) {
    final var properties = stepArguments.getStep().getProperties();
    // If any header script refers to any encrypted field, all headers are re-evaluated with masked
    // values, not just the matching one.
    final boolean containEncryptedValue =
        properties.getHeaders() != null
            && mapCredentials.getEncryptedFields().stream()
                .anyMatch(
                    ef ->
                        properties.getHeaders().values().stream()
                            .anyMatch(v -> v.contains("#" + ef)));

    return containEncryptedValue
        ? createHeaders(stepArguments, mapCredentials.getMaskedValues(), scriptEngine)
        : headers;
  }

  private Object createMaskedBody(
      final MapCredentials mapCredentials,
      final StepArguments<GraphqlStepProperties> stepArguments,
      final ScriptEngine scriptEngine,
      final Object body) {
    final var properties = stepArguments.getStep().getProperties();
    // Null variable scripts are skipped here too, which matches how createBody ignores them.
    final boolean containEncryptedValueInBody =
        properties.getVariables() != null
            && mapCredentials.getEncryptedFields().stream()
                .anyMatch(
                    ef ->
                        properties.getVariables().values().stream()
                            .anyMatch(v -> v != null && v.contains("#" + ef)));

    return containEncryptedValueInBody
        ? createBody(stepArguments, mapCredentials.getMaskedValues(), scriptEngine)
        : body;
  }

  private void setCurlDebugLog(
      final StepArguments<GraphqlStepProperties> stepArguments,
      final MapCredentials mapCredentials,
      final ScriptEngine scriptEngine,
      final String url,
      final HttpHeaders headers,
      final Object body)
      throws JsonProcessingException {
    final String maskedUrl = createMaskedUrl(mapCredentials, stepArguments, scriptEngine, url);
    final HttpHeaders maskedHeaders =
        createMaskedHeaders(mapCredentials, stepArguments, scriptEngine, headers);
    final Object maskedBody = createMaskedBody(mapCredentials, stepArguments, scriptEngine, body);
    // Only the masked values reach CurlBuilder; the real request in execute uses the unmasked URL,
    // headers and body.
    final String curlString =
        new CurlBuilder(HttpMethod.POST, maskedUrl, maskedHeaders, maskedBody, objectMapper).build();
    stepArguments.setDebugLog(curlString);
  }
}
