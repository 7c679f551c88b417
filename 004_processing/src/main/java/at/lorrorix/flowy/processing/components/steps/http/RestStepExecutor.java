/*
 * Runs one REST workflow step. It evaluates the step's URL, query parameters, headers and body as
 * scripts, using the event's cached variables and the optional credential values. It then picks a
 * RestTemplate, with a client certificate if the credential has one, and attaches cookies cached
 * for the target host. It sends the request with retries and writes the response body and status
 * name back into the per-event steps cache. Before sending, it stores a curl-style debug string
 * built from credential-masked copies of the URL, headers and body. State between steps lives only
 * in StepsCache, keyed by event id, including the host-keyed cookie map.
 */
package at.lorrorix.flowy.processing.components.steps.http;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.components.TextTemplateProcessor;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.steps.AuthType;
import at.lorrorix.flowy.core.models.MapCredentials;
import at.lorrorix.flowy.core.models.steps.properties.RestStepProperties;
import at.lorrorix.flowy.processing.components.CacheFilePreparer;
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

import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

import static java.util.Objects.nonNull;
import static org.springframework.http.HttpHeaders.COOKIE;
import static org.springframework.http.HttpHeaders.SET_COOKIE;

/**
 * Spring bean whose constructor Lombok generates over all final fields, so every collaborator
 * below is injected.
 */
@Component
@Slf4j
@AllArgsConstructor
public final class RestStepExecutor implements StepExecutor<RestStepProperties> {

  /**
   * Per-event store used for script variables, resolving credential and template names, the cookie
   * jar under "$.flowy.cookies", and the step's result, status and response headers.
   */
  private final StepsCache stepsCache;
  private final ScriptEngineFactory scriptEngineFactory;
  private final CredentialsManager credentialsManager;
  private final ObjectMapper objectMapper;
  private final ScriptVariablesApplier scriptVariablesApplier;
  private final RestTemplateManager restTemplateManager;
  private final TextTemplateProcessor textTemplateProcessor;
  private final CacheFilePreparer cacheFilePreparer;

  @SneakyThrows
  @Override
  public void execute(final StepArguments<RestStepProperties> stepArguments) {
    // Headers must be built before the body, because the body's form or multipart conversion
    // depends on the resolved Content-Type.
    val restStepProperties = stepArguments.getStep().getProperties();
    val scriptEngine = getScriptEngine(stepArguments);
    val credentials = getCredentialValues(stepArguments);

    val httpMethod = HttpMethod.valueOf(restStepProperties.getAction().name());
    val targetUrl = createUrl(stepArguments, credentials.getValues(), scriptEngine);
    val httpHeaders = createHeaders(stepArguments, credentials.getValues(), scriptEngine);
    val httpBody = createBody(stepArguments, credentials.getValues(), scriptEngine, httpHeaders.getContentType());
    // Runs after the scripted headers are built, so HttpHeaders.setBasicAuth or setBearerAuth
    // replaces any scripted Authorization header.
    setAuth(restStepProperties.getAuthType(), credentials.getValues(), httpHeaders);

    // With nothing configured there are no retry codes and one attempt, so the request is sent
    // once. With attempts 3, codes [503] and three 503 replies, two retries happen and the third
    // 503 is written as the result.
    val retryTimeoutMs = restStepProperties.getRetryAfterMs() != null ? restStepProperties.getRetryAfterMs() : 0;
    final List<Integer> codesToRetry = (restStepProperties.getRetryOnCodes() != null) ? restStepProperties.getRetryOnCodes() : List.of();
    val retryAttempts = restStepProperties.getRetryAttempts() != null ? restStepProperties.getRetryAttempts() : 1;

    // Same lookup as in getCredentialValues; the resolved name, possibly null, is what
    // restTemplateManager receives as its key.
    val credentialName = stepsCache.safeGet((long) stepArguments.getEventEntity().getId(), restStepProperties.getCredentialName(), String.class);
    RestTemplate restTemplate;
    // The certificate path is taken only when the credential holds a "certificate" value; the
    // passphrase is optional.
    if (credentials.getValues().get("certificate") != null) {
      val passphrase = credentials.getValues().get("passphrase") == null ? "" : (String) credentials.getValues().get("passphrase");
      restTemplate = restTemplateManager.getRestTemplate(credentialName, restStepProperties.getTimeout(), Charset.forName(restStepProperties.getEncoding()), (String) credentials.getValues().get("certificate"), passphrase);
    } else {
      restTemplate = restTemplateManager.getRestTemplate(credentialName, restStepProperties.getTimeout(), Charset.forName(restStepProperties.getEncoding()));
    }

    // Returns the cached jar, or a new empty map that is stored only once a response carries
    // Set-Cookie headers.
    val cookiesMap = getCookiesMap(stepArguments.getEventEntity().getId());
    // Cookies are keyed by host name alone, so different ports or paths on the same host share one
    // cookie list.
    val hostUrl = new URL(targetUrl).getHost();

    prepareHeadersCookies(cookiesMap, hostUrl, httpHeaders);
    // The debug log is set before any attempt, so it is present even when every attempt fails or
    // an unhandled exception escapes.
    setCurlDebugLog(httpMethod, stepArguments, credentials, scriptEngine, targetUrl, httpHeaders, httpBody);

    // Retries on configured status codes and on network errors until the attempts are used up
    int attempt = 0;
    while (true) {
      attempt++;
      try {
        // URI.create is used because targetUrl is already encoded, so it is not encoded a second
        // time.
        val responseEntity = restTemplate.exchange(URI.create(targetUrl), httpMethod, new HttpEntity<>(httpBody, httpHeaders), String.class);
        int status = responseEntity.getStatusCode().value();
        // Responses that do not throw can still be retried, so configured codes may include 2xx or
        // 3xx values.
        if (codesToRetry.contains(status) && attempt < retryAttempts) {
          log.warn("Attempt {} failed with status code {}. Retrying in {} ms...", attempt, status, retryTimeoutMs);
          TimeUnit.MILLISECONDS.sleep(retryTimeoutMs);
        } else {
          // Only a non-exception response stores response headers and updates the cookie jar;
          // error responses leave the cookies unchanged.
          writeResult(responseEntity, stepArguments);
          writeCookies(stepArguments.getEventEntity().getId(), responseEntity.getHeaders(), restStepProperties.getHeadersObject());
          writeCacheCookies(stepArguments.getEventEntity().getId(), responseEntity.getHeaders().get(SET_COOKIE), cookiesMap, hostUrl);
          break;
        }
      } catch (HttpStatusCodeException ex) {
        int status = ex.getStatusCode().value();
        if (codesToRetry.contains(status) && attempt < retryAttempts) {
          log.warn("Attempt {} failed with HTTP error {}. Retrying in {} ms...", attempt, status, retryTimeoutMs);
          TimeUnit.MILLISECONDS.sleep(retryTimeoutMs);
        } else {
          // The error body is stored as a raw string and is never parsed as JSON, whatever its
          // content type.
          writeResult(ex, stepArguments);
          break;
        }
      } catch (ResourceAccessException ex) {
        // Network errors are retried regardless of codesToRetry, until the attempt count is used
        // up.
        if (attempt >= retryAttempts) {
          // Any ResourceAccessException on the last attempt, not only a timeout, is recorded as
          // REQUEST_TIMEOUT with a null body. Other exceptions propagate through @SneakyThrows.
          writeResult(null, HttpStatus.REQUEST_TIMEOUT, stepArguments);
          break;
        }
        log.warn("Attempt {} failed with network error: {}. Retrying in {} ms...", attempt, ex.getMessage(), retryTimeoutMs);
        TimeUnit.MILLISECONDS.sleep(retryTimeoutMs);
      }
    }
  }

  @NonNull
  private Map<String, List<HttpCookie>> getCookiesMap(final long eventId) {
    // Unchecked cast of the cached value. The returned map is the one later mutated in
    // writeCacheCookies and written back.
    val cookiesMap = (Map<String, List<HttpCookie>>) stepsCache.safeGet(eventId, "$.flowy.cookies", Map.class);
    if (cookiesMap == null) {
      return new HashMap<>();
    }
    return cookiesMap;
  }

  private void prepareHeadersCookies(@NonNull final Map<String, List<HttpCookie>> cookiesMap, @NonNull final String hostUrl, @NonNull final HttpHeaders httpHeaders) {
    if (cookiesMap.containsKey(hostUrl)) {
      // Each stored cookie becomes one "name=value" entry. Path, expiry and secure attributes are
      // not checked, and HttpHeaders.put replaces any scripted Cookie header.
      httpHeaders.put(COOKIE, cookiesMap.get(hostUrl).stream().map(c -> c.getName() + "=" + c.getValue()).toList());
    }
  }

  private void writeCacheCookies(final long eventId, @Nullable final List<String> cookies,
                                 @NonNull final Map<String, List<HttpCookie>> cookiesMap, @NonNull final String hostUrl) {
    if (cookies != null) {
      // Replaces the host's whole list with this response's cookies. If "a=0" and "b=2" were
      // stored and the response sets only "a=1", then only a=1 remains. HttpCookie.parse may yield
      // several cookies from one header.
      cookiesMap.put(hostUrl, cookies.stream().flatMap(header -> HttpCookie.parse(header).stream()).toList());
      stepsCache.set(eventId, "$.flowy.cookies", cookiesMap);
    }
  }

  private void writeCookies(final long eventId, @NonNull final HttpHeaders headers, final String headersPath) {
    if (headersPath != null) {
      // Stores the complete response headers, not only cookies, at the configured headers path
      // when one is set.
      stepsCache.set(eventId, headersPath, headers);
    }
  }

  @Override
  public StepType getType() {
    return StepType.REST;
  }

  private void setAuth(final AuthType authType, final Map<String, Object> credentialValues, final HttpHeaders headers) {
    // BASIC reads the "username" and "password" values, and BEARER reads "token". A missing value
    // throws NullPointerException on toString. Any other auth type leaves the headers untouched.
    if (AuthType.BASIC.equals(authType)) {
      headers.setBasicAuth(credentialValues.get("username").toString(), credentialValues.get("password").toString());
    } else if (AuthType.BEARER.equals(authType)) {
      headers.setBearerAuth(credentialValues.get("token").toString());
    }
  }

  private ScriptEngine getScriptEngine(final StepArguments<RestStepProperties> stepArguments) {
    val restStepProperties = stepArguments.getStep().getProperties();
    // An engine set on the step overrides the one passed in the step arguments.
    val scriptEngineType = restStepProperties.getScriptEngine() == null ? stepArguments.getScriptEngine() : restStepProperties.getScriptEngine();
    return scriptEngineFactory.get(scriptEngineType);
  }

  private MapCredentials getCredentialValues(final StepArguments<RestStepProperties> stepArguments) {
    val restStepProperties = stepArguments.getStep().getProperties();
    val credentialName = stepsCache.safeGet((long) stepArguments.getEventEntity().getId(), restStepProperties.getCredentialName(), String.class);
    // Without a credential name this returns empty values and an empty encrypted-field list, so
    // callers never null-check.
    return credentialName != null ? credentialsManager.getMapCredentials(credentialName) : new MapCredentials(new HashMap<>(), new ArrayList<>());
  }

  private String createUrl(final StepArguments<RestStepProperties> stepArguments, final Map<String, Object> credentialValues, final ScriptEngine scriptEngine) {
    val restStepProperties = stepArguments.getStep().getProperties();
    // The target URL is itself a script, evaluated with the cache and credential values.
    val templateUrl = executeScript(stepArguments, restStepProperties.getTargetUrl(), credentialValues, scriptEngine);
    // The template is decoded and then encoded, so an encoded sequence such as "a%20b" is sent
    // encoded once. Each query value is encoded whole, so "+", "&", "=" and "%" reach the server
    // as they are. The result is an encoded URL that is sent as it is.
    val uriComponentsBuilder = UriComponentsBuilder.fromUriString(UriComponentsBuilder.fromUriString(
        URLDecoder.decode((String) templateUrl, StandardCharsets.UTF_8), UriComponentsBuilder.ParserType.WHAT_WG).build().encode().toUriString());
    // Query parameters map a name to a script. A null result adds the name with no value, and each
    // name and value is encoded once here.
    if (restStepProperties.getQueryParams() != null) {
      restStepProperties.getQueryParams().forEach((name, path) -> {
        val value = executeScript(stepArguments, path, credentialValues, scriptEngine);
        uriComponentsBuilder.queryParam(UriUtils.encode(name, StandardCharsets.UTF_8),
            value == null ? null : UriUtils.encode(value.toString(), StandardCharsets.UTF_8));
      });
    }
    // build(true) marks the components as already encoded, so a value "a b" leaves as "a%20b" and
    // not "a%2520b".
    return uriComponentsBuilder.build(true).toUriString();
  }

  private HttpHeaders createHeaders(final StepArguments<RestStepProperties> stepArguments, final Map<String, Object> credentialValues, final ScriptEngine scriptEngine) {
    val restStepProperties = stepArguments.getStep().getProperties();
    val httpHeaders = new HttpHeaders();
    if (restStepProperties.getHeaders() != null) {
      restStepProperties.getHeaders().forEach((name, script) -> {
        // Header scripts must return a String; any other result type throws ClassCastException
        // here.
        val header = (String) executeScript(stepArguments, script, credentialValues, scriptEngine);
        httpHeaders.add(name, header);
      });
    }
    // JSON with the step's encoding is the default only when no Content-Type was scripted, so the
    // Content-Type passed on to createBody is never null.
    if (httpHeaders.getContentType() == null) {
      httpHeaders.setContentType(new MediaType(MediaType.APPLICATION_JSON, Charset.forName(restStepProperties.getEncoding())));
    }
    return httpHeaders;
  }

  // Form and multipart bodies are sent as multi-value maps; multipart values become file resources
  private Object createBody(final StepArguments<RestStepProperties> arguments, final Map<String, Object> credentialValues,
                            final ScriptEngine scriptEngine, final MediaType mediaType) {
    val body = createBody(arguments, credentialValues, scriptEngine);
    // The body passes through unchanged unless the content type is form or multipart and the body
    // is a Map. In practice that means the properties-map body, or a script that returns a Map.
    if (((!mediaType.includes(MediaType.APPLICATION_FORM_URLENCODED)) && (!mediaType.includes(MediaType.MULTIPART_FORM_DATA))) || body == null
        || !(body instanceof Map<?, ?>)) {
      return body;
    }
    @SuppressWarnings("unchecked")
    val bodyMap = (Map<String, Object>) body;
    val result = new LinkedMultiValueMap<String, Object>();
    bodyMap.forEach((key, value) -> {
      if (mediaType.includes(MediaType.MULTIPART_FORM_DATA)) {
        try {
          val fileExtension = stepsCache.safeGet((long) arguments.getEventEntity().getId(), arguments.getStep().getProperties().getFileExtension(), String.class);
          // The file name is the current timestamp plus an optional extension resolved through the
          // cache, so two entries can get different names.
          val filename = fileExtension == null ? LocalDateTime.now().toString() : LocalDateTime.now() + "." + fileExtension;

          byte[] content;
          // Byte lists from scripts are unboxed; anything else is cast to byte[]. A String or a
          // list with non-Byte elements throws ClassCastException and is added as a plain value
          // instead.
          if (value instanceof List<?>) {
            @SuppressWarnings("unchecked")
            List<Byte> byteList = (List<Byte>) value;
            content = convertListToByteArray(byteList);
          } else {
            content = (byte[]) value;
          }

          // The anonymous subclass supplies a file name, which plain ByteArrayResource lacks.
          // Spring's multipart writer uses that name to send the entry as a file part.
          final var resource = new ByteArrayResource(content) {
            @Override
            public String getFilename() {
              return filename;
            }
          };
          result.add(key, resource);
        } catch (IllegalArgumentException | ClassCastException e) {
          result.add(key, value);
        }
      } else {
        result.add(key, value);
      }
    });
    return result;
  }

  private Object createBody(final StepArguments<RestStepProperties> stepArguments, final Map<String, Object> credentialValues, final ScriptEngine scriptEngine) {
    val restStepProperties = stepArguments.getStep().getProperties();
    // Precedence is the body map, then bodyScript, then bodyTemplate; with none of them the
    // request has no body. Null map entries are skipped, not sent as null.
    if (restStepProperties.getBody() != null && !restStepProperties.getBody().isEmpty()) {
      val result = new HashMap<String, Object>();
      restStepProperties.getBody().forEach((name, value) -> {
        if (value != null) {
          result.put(name, executeScript(stepArguments, value, credentialValues, scriptEngine));
        }
      });
      return result;
    } else if (StringUtils.hasLength(restStepProperties.getBodyScript())) {
      return executeScript(stepArguments, restStepProperties.getBodyScript(), credentialValues, scriptEngine);
    } else if (restStepProperties.getBodyTemplate() != null) {
      // The template text is resolved through the cache before processing, like the credential
      // name.
      val textTemplate = stepsCache.safeGet((long) stepArguments.getEventEntity().getId(), restStepProperties.getBodyTemplate().getTextTemplate(), String.class);
      val variables = new HashMap<String, Object>();
      if (restStepProperties.getBodyTemplate().getVariables() != null) {
        // Every "$." is removed from variable names, so "$.order.id" becomes "order.id" inside the
        // template.
        restStepProperties.getBodyTemplate().getVariables().forEach((key, value) -> variables.put(key.replace("$.", ""), executeScript(stepArguments, value, credentialValues, scriptEngine)));
      }
      return textTemplateProcessor.process(textTemplate, variables, restStepProperties.getBodyTemplate().getLocale());
    }
    return null;
  }

  private void writeResult(final ResponseEntity<String> responseEntity, final StepArguments<RestStepProperties> stepArguments) throws JsonProcessingException {
    final Object response;
    // JSON responses are parsed into maps, lists or scalars, and all others are stored as the raw
    // string. A null Content-Type is treated as non-JSON.
    if (nonNull(responseEntity.getHeaders().getContentType()) && responseEntity.getHeaders().getContentType().includes(MediaType.APPLICATION_JSON)) {
      response = objectMapper.readValue(responseEntity.getBody(), Object.class);
    } else {
      response = responseEntity.getBody();
    }
    // HttpStatus.valueOf throws IllegalArgumentException for status codes that the enum does not
    // define.
    val httpStatus = HttpStatus.valueOf(responseEntity.getStatusCode().value());
    writeResult(response, httpStatus, stepArguments);
  }

  private void writeResult(final HttpStatusCodeException exception, final StepArguments<RestStepProperties> stepArguments) {
    val httpStatus = HttpStatus.valueOf(exception.getStatusCode().value());
    writeResult(exception.getResponseBodyAsString(), httpStatus, stepArguments);
  }

  private void writeResult(final Object response, final HttpStatus httpStatus, final StepArguments<RestStepProperties> stepArguments) {
    val restStepProperties = stepArguments.getStep().getProperties();
    stepsCache.set(stepArguments.getEventEntity().getId(), restStepProperties.getTargetObject(), response);
    // The status is stored as its enum name, for example 404 becomes "NOT_FOUND".
    stepsCache.set(stepArguments.getEventEntity().getId(), restStepProperties.getRestResponseCode(), httpStatus.name());
  }

  private Object executeScript(final StepArguments<RestStepProperties> stepArguments, final String script, final Map<String, Object> credentials, final ScriptEngine scriptEngine) {
    val variables = new HashMap<String, Object>();
    // The cache is read fresh on each call, so values written by earlier steps of the same event
    // are visible.
    final Map<String, Object> cacheVariables = stepsCache.get((long) stepArguments.getEventEntity().getId());
    val preparedScript = scriptVariablesApplier.apply(script, cacheVariables, credentials);

    variables.putAll(cacheVariables);
    // Credentials are put after cache variables, so a credential key overrides a cache entry with
    // the same name.
    variables.putAll(credentials);

    final Map<String, Object> preparedVariables = cacheFilePreparer.prepareByteMap(variables);
    final var scriptBody = ScriptBody.builder()
        .resultScript(preparedScript)
        .variables(preparedVariables)
        .build();
    return scriptEngine.execute(scriptBody);
  }

  // Rebuilds the URL with masked credential values when an encrypted field is referenced
  private String createMaskedUrl(final MapCredentials mapCredentials, final StepArguments<RestStepProperties> stepArguments,
                                 final ScriptEngine scriptEngine, final String url) {
    val restStepProperties = stepArguments.getStep().getProperties();
    // An encrypted field counts as used when "#field" appears in the URL script or any
    // query-parameter script. The URL is then rebuilt from masked values, which runs those scripts
    // a second time.
    val containsEncryptedValue = mapCredentials.getEncryptedFields().stream()
        .anyMatch(ef -> {
          val credential = "#" + ef;
          val containInUrl = restStepProperties.getTargetUrl().contains(credential);
          val containInQueryParams = restStepProperties.getQueryParams() != null
              && restStepProperties.getQueryParams().values().stream()
              .anyMatch(v -> v.contains(credential));
          return containInUrl || containInQueryParams;
        });
    return containsEncryptedValue ? createUrl(stepArguments, mapCredentials.getMaskedValues(), scriptEngine) : url;
  }

  private HttpHeaders createMaskedHeaders(final MapCredentials mapCredentials, final StepArguments<RestStepProperties> stepArguments,
                                          final ScriptEngine scriptEngine, final HttpHeaders headers) {
    val restStepProperties = stepArguments.getStep().getProperties();
    // Only header scripts are checked. Auth headers set from credentials by setAuth are not
    // re-masked here.
    val containEncryptedValue = restStepProperties.getHeaders() != null && mapCredentials.getEncryptedFields().stream()
        .anyMatch(ef -> restStepProperties.getHeaders().values().stream()
            .anyMatch(v -> v.contains("#" + ef)));
    return containEncryptedValue ? createHeaders(stepArguments, mapCredentials.getMaskedValues(), scriptEngine) : headers;
  }

  private Object createMaskedBody(final MapCredentials mapCredentials, final StepArguments<RestStepProperties> stepArguments,
                                  final ScriptEngine scriptEngine, final Object body, final MediaType mediaType) {
    val restStepProperties = stepArguments.getStep().getProperties();
    val containEncryptedValueInBody = restStepProperties.getBody() != null && mapCredentials.getEncryptedFields().stream()
        .anyMatch(ef -> restStepProperties.getBody().values().stream()
            .anyMatch(v -> v != null && v.contains("#" + ef)));
    val containEncryptedValueInBodyScript = restStepProperties.getBodyScript() != null && mapCredentials.getEncryptedFields().stream()
        .anyMatch(ef -> restStepProperties.getBodyScript().contains("#" + ef));
    val containEncryptedValueInBodyTemplate = restStepProperties.getBodyTemplate() != null
        && restStepProperties.getBodyTemplate().getVariables() != null && mapCredentials.getEncryptedFields().stream()
        .anyMatch(ef -> restStepProperties.getBodyTemplate().getVariables().values().stream()
            .anyMatch(v -> v.contains("#" + ef)));
    // If any body source references "#field", the whole body is rebuilt with masked values under
    // the real content type; otherwise the real body object is reused.
    return (!containEncryptedValueInBody && !containEncryptedValueInBodyScript && !containEncryptedValueInBodyTemplate) ? body : createBody(stepArguments, mapCredentials.getMaskedValues(), scriptEngine, mediaType);
  }

  private void setCurlDebugLog(final HttpMethod httpMethod, final StepArguments<RestStepProperties> stepArguments,
                               final MapCredentials credentials, final ScriptEngine scriptEngine,
                               final String url, final HttpHeaders headers, final Object httpBody) throws JsonProcessingException {
    val maskedUrl = createMaskedUrl(credentials, stepArguments, scriptEngine, url);
    val maskedHeaders = createMaskedHeaders(credentials, stepArguments, scriptEngine, headers);
    // The real headers supply the content type, which createHeaders guarantees is set.
    val maskedBody = createMaskedBody(credentials, stepArguments, scriptEngine, httpBody, headers.getContentType());
    val curlString = new CurlBuilder(httpMethod, maskedUrl, maskedHeaders, createCurlBody(maskedBody), objectMapper).build();
    // The curl text is handed to the step arguments as the step's debug log.
    stepArguments.setDebugLog(curlString);
  }

  private Object createCurlBody(final Object maskedBody) {
    if (maskedBody instanceof String) {
      String stringBody = (String) maskedBody;
      // Flattens a string body to one line: "a\r\n  b" first becomes "a   b", then the run of
      // spaces collapses to "a b". Non-string bodies pass through unchanged.
      return stringBody.replaceAll("\\r\\n|\\r|\\n", " ").replaceAll("( )+", " ");
    } else {
      return maskedBody;
    }
  }

  private byte[] convertListToByteArray(@NonNull final List<Byte> byteList) {
    byte[] byteArray = new byte[byteList.size()];
    for (int i = 0; i < byteList.size(); i++) {
      // Unboxing each element throws NullPointerException for a null element, which the multipart
      // caller does not catch.
      byteArray[i] = byteList.get(i);
    }
    return byteArray;
  }
}
