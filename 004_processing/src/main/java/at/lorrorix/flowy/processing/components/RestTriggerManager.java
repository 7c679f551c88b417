/*
 * Answers an HTTP call aimed at a REST trigger cached for the current instance, turns it into an
 * event, and waits for that event's result to build the reply. process drives the sequence. It
 * finds the trigger by path and method, then fills the raw path, header, query and body maps on
 * RestTriggerRequest. The classify methods then read those maps and sort each entry into valid and
 * invalid maps according to the trigger's validation rules, so mapping must run before
 * classification. Unknown rule names gathered during classification are collected in a list that
 * process turns into a 404. The coercion helpers return the COERCION_FAIL sentinel instead of
 * throwing. The event repository is polled until the event reaches a terminal status or the time
 * budget runs out.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.cache.models.TriggerRestCache;
import at.lorrorix.flowy.core.entities.TriggerValidationRuleEntity;
import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.core.enums.EventStatus;
import at.lorrorix.flowy.core.enums.GenericSubType;
import at.lorrorix.flowy.core.enums.RequestMethodType;
import at.lorrorix.flowy.core.enums.ResponseStatus;
import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.models.EventRestOutput;
import at.lorrorix.flowy.core.models.FlowyResponse;
import at.lorrorix.flowy.core.models.RuleField;
import at.lorrorix.flowy.core.models.TriggerRestResponse;
import at.lorrorix.flowy.core.repositories.TriggerValidationRuleRepository;
import at.lorrorix.flowy.processing.cache.services.TriggerRestCacheService;
import at.lorrorix.flowy.processing.exceptions.ValidationException;
import at.lorrorix.flowy.processing.globalsettings.ProcessingGlobalSettingManager;
import at.lorrorix.flowy.processing.models.EventRestResponse;
import at.lorrorix.flowy.processing.models.RestTriggerMultipartFile;
import at.lorrorix.flowy.processing.models.RestTriggerRequest;
import at.lorrorix.flowy.processing.repositories.EventProcessingRepository;
import at.lorrorix.flowy.processing.services.CacheFileService;
import at.lorrorix.flowy.processing.services.EventService;
import at.lorrorix.flowy.processing.services.TriggerAuthService;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Slf4j
@Component
@RequiredArgsConstructor
public class RestTriggerManager {

    /**
     * Identity sentinel meaning "could not convert". Callers compare it with != so a failed
     * conversion is never confused with a null result, which the coercion helpers return only when
     * the input itself was null.
     */
    private static final Object COERCION_FAIL = new Object();

    private final ObjectMapper objectMapper;
    private final InstanceSettingManager instanceSettingManager;
    private final ProcessingGlobalSettingManager globalSettingManager;
    private final CacheFilePreparer cacheFilePreparer;
    private final TriggerAuthService triggerAuthService;
    private final EventService eventService;
    private final EventProcessingRepository eventRepository;
    private final CacheFileService cacheFileService;
    private final TriggerValidationRuleRepository triggerValidationRuleRepository;
    private final RestTriggerValidator restTriggerValidator;
    private final InstanceIdManager instanceIdManager;
    private final TriggerRestCacheService triggerRestCacheService;
    private final ValidationRuleResolver validationRuleResolver;

    /**
     * Order matters: the request is built, the trigger resolved (404, 405, 501 or 413), then rules
     * loaded and the request mapped and classified. Only after that does the auth check receive
     * the populated request. Unknown rule names are reported next, then validation, and only a
     * request that passes gets a regular event to wait on.
     */
    public ResponseEntity<Object> process(final HttpServletRequest httpServletRequest) {
        log.info("REST TRIGGER new request: [{}]", httpServletRequest.getServletPath());
        final RestTriggerRequest request = createRequest(httpServletRequest);
        final TriggerRestCache triggerRest = findTrigger(request);
        final List<TriggerValidationRuleEntity> triggerValidationRules = triggerValidationRuleRepository.findByTriggerId(triggerRest.getId());
        // Filled by the resolver while path variables, headers and body are classified, so the
        // same name can appear more than once.
        final ArrayList<String> notExistValidationRules = new ArrayList<>();
        mapRequestVariables(triggerRest.getUrl(), request, triggerValidationRules, httpServletRequest, triggerRest.getProcessId(), notExistValidationRules);

        triggerAuthService.checkRestAuth(triggerRest, request);

        if (!notExistValidationRules.isEmpty()) {
            // Duplicates are dropped before the count decides the wording: ["a","a"] gives the
            // single-name message, ["a","b"] the plural one listing [a, b].
            List<String> unique = notExistValidationRules.stream().distinct().toList();
            String message;
            if (unique.size() == 1) {
                message = "Resource VALIDATION_RULE with name '%s' was not found".formatted(unique.get(0));
            } else {
                message = "Resources VALIDATION_RULE with names %s were not found".formatted(unique);
            }
            throw new HttpNotFoundException(message);
        }

        try {
            // A failed validation still leaves a trace as a failed-validation event carrying the
            // message. Rethrowing keeps the error visible to the caller, and no regular event is
            // created in that case.
            restTriggerValidator.validate(triggerValidationRules, request);
        } catch (ValidationException e) {
            eventService.createRestFailedValidationEvent(triggerRest, request, e.getMessage());
            throw e;
        }

        final long eventId = eventService.createRestEvent(triggerRest, request);
        // Blocks the request thread until the event finishes, fails or the listening budget is
        // used up.
        final EventRestResponse eventRestResponse = startEventListening(eventId);
        return createResponse(eventRestResponse);
    }

    @NonNull
    private RestTriggerRequest createRequest(@NonNull final HttpServletRequest httpServletRequest) {
        // valueOf throws IllegalArgumentException for a method name the enum lacks.
        // getContentLengthLong returns -1 when the length is unknown, which then passes the size
        // check in findTrigger.
        return new RestTriggerRequest(
                httpServletRequest.getServletPath(),
                RequestMethodType.valueOf(httpServletRequest.getMethod()),
                httpServletRequest.getContentLengthLong()
        );
    }

    private TriggerRestCache findTrigger(final RestTriggerRequest request) {
        log.debug("REST TRIGGER find trigger: [{}]", request.getPath());

        // Holds exact-path matches first, followed by placeholder matches if matchTriggers added
        // any.
        final List<TriggerRestCache> matchedTriggers = matchTriggers(request.getPath(), request.getMethod());

        // An empty list means no path matched at all (404). A path that matched only under other
        // methods gets 405 from the filter below.
        if (matchedTriggers.isEmpty()) {
            throw new HttpException(HttpStatus.NOT_FOUND);
        }

        // The first trigger with the request method wins. Because exact-path triggers sit ahead of
        // placeholder matches, /orders/new beats /orders/{id} for the same method.
        final TriggerRestCache trigger = matchedTriggers.stream()
                .filter(t -> t.getMethod().equals(request.getMethod()))
                .findFirst()
                .orElseThrow(() -> new HttpException(HttpStatus.METHOD_NOT_ALLOWED));

        if (trigger.getProcessId() == null) {
            throw new HttpException(HttpStatus.NOT_IMPLEMENTED);
        }

        // Example: maxRequestSize 1024 and a 2048-byte body give 413, while an equal size is still
        // accepted.
        if (trigger.getMaxRequestSize() < request.getBodySize()) {
            throw new HttpException(HttpStatus.PAYLOAD_TOO_LARGE);
        }

        return trigger;
    }

    private List<TriggerRestCache> matchTriggers(final String incomingPath, final RequestMethodType method) {
        // Only triggers cached under this instance id are considered.
        final List<TriggerRestCache> triggers = triggerRestCacheService.get(instanceIdManager.getInstanceId());
        final List<TriggerRestCache> matchedTriggers = triggers.stream()
                .filter(tr -> tr.getUrl().equals(incomingPath))
                .collect(Collectors.toList());

        // Placeholder patterns are consulted only when no exact URL exists or none of the exact
        // ones has the request method. Example: /orders registered only for GET and a POST to
        // /orders also pulls in any pattern triggers matching /orders.
        if (matchedTriggers.isEmpty() || matchedTriggers.stream().noneMatch(tr -> tr.getMethod().equals(method))) {
            matchedTriggers.addAll(triggers.stream()
                    .filter(tr -> matchTriggerWithVariables(incomingPath, tr.getUrl()))
                    .toList());
        }

        return matchedTriggers;
    }

    /**
     * An identical URL returns false because matchTriggers already took exact matches, so the same
     * trigger is not added twice.
     */
    private boolean matchTriggerWithVariables(final String incomingPath, final String triggerUrl) {
        if (triggerUrl.equals(incomingPath)) {
            return false;
        }
        // The leading slash produces an empty first element, hence the loops start at index 1.
        // When the arrays hold fewer than two elements the loop never runs and the result stays
        // false.
        final String[] patternParts = triggerUrl.split("/");
        final String[] incomingParts = incomingPath.split("/");

        boolean matched = false;

        // Segment counts must agree, and each segment must equal the incoming one or be a whole
        // {name} placeholder. Example: /orders/{id} matches /orders/42, but not /orders/42/items
        // (3 vs 4 parts) and not /users/42.
        if (patternParts.length == incomingParts.length) {
            for (int i = 1; i < patternParts.length; i++) {
                if (!patternParts[i].equals(incomingParts[i]) && !patternParts[i].matches("^\\{([^{}]+)}$")) {
                    matched = false;
                    break;
                }
                matched = true;
            }
        }

        return matched;
    }

    private void mapRequestVariables(
            @NonNull final String url,
            @NonNull final RestTriggerRequest request,
            @NonNull final List<TriggerValidationRuleEntity> validationRules,
            @NonNull final HttpServletRequest httpServletRequest,
            final long processId,
            @NonNull final ArrayList<String> notExistValidationRules
    ) {
        // The four raw maps are filled first because every classify step below reads them. The
        // body step needs processId to store uploaded files in the cache.
        final Map<String, Object> rawPathVariables = mapRawPathVariables(url, request);
        mapRawHeaders(httpServletRequest, request);
        mapRawQueryParams(request, httpServletRequest);
        mapRawBody(request, httpServletRequest, processId);

        classifyPathVariables(rawPathVariables, validationRules, notExistValidationRules, request);
        classifyHeaders(request, validationRules, notExistValidationRules);
        classifyQueryParams(request, validationRules);
        classifyBody(request, validationRules, notExistValidationRules);
    }

    /**
     * Pairs each {name} segment with the incoming segment at the same index, keeping the value as
     * a string. Example: /orders/{id} with /orders/42 gives {id="42"}.
     */
    private Map<String, Object> mapRawPathVariables(@NonNull final String urlPattern, @NonNull final RestTriggerRequest request) {
        final Map<String, Object> raw = new HashMap<>();
        final String[] patternParts = urlPattern.split("/");
        final String[] incomingParts = request.getPath().split("/");

        for (int i = 1; i < patternParts.length; i++) {
            final String part = patternParts[i];
            if (part.startsWith("{") && part.endsWith("}")) {
                final String key = part.substring(1, part.length() - 1);
                // A missing incoming segment becomes null. classifyPathVariables later sees
                // String.valueOf(null) as "null" and treats it like the literal placeholder.
                final String value = incomingParts.length > i ? incomingParts[i] : null;
                raw.put(key, value);
            }
        }
        return raw;
    }

    private void mapRawHeaders(@NonNull final HttpServletRequest httpServletRequest,
                               @NonNull final RestTriggerRequest request) {
        // Cleared first so the map holds only the headers of this request.
        request.getRawHeaders().clear();
        final Enumeration<String> headerNames = httpServletRequest.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            final String key = headerNames.nextElement();
            final ArrayList<String> values = Collections.list(httpServletRequest.getHeaders(key));
            // A header sent once is stored as a String and a repeated header as a List. Only the
            // list form can satisfy an ARRAY rule in classifyKeyValues.
            if (values.size() == 1) {
                request.getRawHeaders().put(key, values.get(0));
            } else {
                request.getRawHeaders().put(key, new ArrayList<>(values));
            }
        }
    }

    private void mapRawQueryParams(@NonNull final RestTriggerRequest request, @NonNull final HttpServletRequest httpServletRequest) {
        // Servlet parameter names cover the query string and, for form posts, form fields as well.
        final Enumeration<String> params = httpServletRequest.getParameterNames();
        while (params.hasMoreElements()) {
            final String key = params.nextElement();
            final String[] values = httpServletRequest.getParameterValues(key);
            // Values pass through parseValue, so ?page=2 stores Long 2 and ?a=1&a=2 stores the
            // list [1, 2] of Longs.
            if (values.length == 1) {
                request.getRawQueryParameters().put(key, parseValue(values[0]));
            } else {
                request.getRawQueryParameters().put(key, Arrays.stream(values).map(this::parseValue).collect(Collectors.toList()));
            }
        }
    }

    @SneakyThrows
    private void mapRawBody(@NonNull final RestTriggerRequest request,
                            @NonNull final HttpServletRequest httpServletRequest,
                            final long processId) {
        final String contentType = httpServletRequest.getContentType();

        // Without a content type the body maps stay empty.
        if (contentType == null) {
            return;
        }

        // JSON is recognised by the media type alone, ignoring parameters such as a charset.
        // Multipart is recognised by substring because its header always carries a boundary
        // parameter.
        final boolean isJson = MediaType.APPLICATION_JSON_VALUE.equalsIgnoreCase(contentType.split(";", 2)[0].trim());
        final boolean isMultipart = contentType.contains(MediaType.MULTIPART_FORM_DATA_VALUE);

        if (isJson) {
            // The whole body is read as text and must be a JSON object at top level, because it is
            // read into a Map. An array or scalar body makes readValue throw, and @SneakyThrows
            // lets that checked exception propagate unchanged.
            final String json = httpServletRequest.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
            if (StringUtils.hasLength(json)) {
                final Map<String, Object> rawBody = objectMapper.readValue(json, new TypeReference<>() {});
                request.getRawBody().putAll(rawBody);
            }
        } else if (isMultipart && httpServletRequest instanceof MultipartHttpServletRequest multipartRequest) {
            // Each uploaded file is stored under its form field name, with content taken from
            // readFileContent. Non-file form fields are not added to the body here.
            multipartRequest.getFileMap().forEach((key, multipartFile) -> {
                final RestTriggerMultipartFile fileObject = new RestTriggerMultipartFile(
                        multipartFile.getOriginalFilename(),
                        multipartFile.getContentType(),
                        readFileContent(multipartFile, processId),
                        multipartFile.getSize()
                );
                request.getRawBody().put(key, fileObject);
            });
        }
    }

    private void classifyPathVariables(
            @NonNull final Map<String, Object> rawPathVars,
            @NonNull final List<TriggerValidationRuleEntity> validationRules,
            @NonNull final ArrayList<String> notExistValidationRules,
            @NonNull final RestTriggerRequest request
    ) {
        // Rule names that cannot be resolved are appended to notExistValidationRules. The final
        // flag is true only in the header call, matching the case-insensitive header lookup in
        // getRuleField.
        final Set<String> expected = validationRuleResolver.extractExpectedFieldNames(validationRules, TriggerValidationType.PATH_VARIABLES, notExistValidationRules, false);
        final boolean hasValidation = !expected.isEmpty();

        rawPathVars.forEach((key, rawVal) -> {
            // Covers both a literal "null" segment (any case) and a missing segment, since
            // String.valueOf(null) yields "null".
            final boolean isStringNull = "null".equalsIgnoreCase(String.valueOf(rawVal));

            // Without path rules each value is JSON-parsed into the valid map: "42" becomes
            // Integer 42 and "abc" stays "abc". Placeholders are dropped from both maps.
            if (!hasValidation) {
                if (!isStringNull) {
                    request.getPathVariables().put(key, readRequestValue((String) rawVal));
                }
                return;
            }

            //Case: validation is present.
            if (!expected.contains(key)) {
                //Case: Key not in validation rules.
                if (isStringNull) {
                    request.getInvalidPathVariables().put(key, null);
                } else {
                    // An undeclared variable is reported as invalid but still echoed into the
                    // valid map. A "null" placeholder goes only to the invalid map, as null.
                    final Object val = readRequestValue((String) rawVal);
                    request.getInvalidPathVariables().put(key, val);
                    request.getPathVariables().put(key, val);
                }
                return;
            }

            //Case: Key in validation rules.
            final Optional<RuleField> ruleFieldOpt = getRuleField(validationRules, TriggerValidationType.PATH_VARIABLES, key);
            // The name appears in the expected set but no field resolves for it, so it is handled
            // like an undeclared key.
            if (ruleFieldOpt.isEmpty()) {
                if (!isStringNull) {
                    request.getInvalidPathVariables().put(key, readRequestValue((String) rawVal));
                    request.getPathVariables().put(key, readRequestValue((String) rawVal));
                } else {
                    request.getInvalidPathVariables().put(key, null);
                }
                return;
            }

            final RuleField ruleField = ruleFieldOpt.get();

            // A declared variable holding the placeholder is invalid only and never reaches the
            // valid map.
            if (isStringNull) {
                request.getInvalidPathVariables().put(key, null);
                return;
            }

            // Coercion works on the raw string. With INTEGER, "42" becomes 42, while "abc" makes
            // Integer.valueOf throw, giving COERCION_FAIL; the JSON-parsed original is then stored
            // as invalid and echoed as valid.
            final Object coerced = coerceScalar(rawVal, ruleField.getDataType());
            final boolean ok = coerced != COERCION_FAIL;

            if (ok) {
                request.getPathVariables().put(key, coerced);
            } else {
                final Object original = readRequestValue((String) rawVal);
                request.getInvalidPathVariables().put(key, original);
                if (!"null".equalsIgnoreCase((String) rawVal)) {
                    request.getPathVariables().put(key, original);
                }
            }
        });
    }

    private void classifyHeaders(
            @NonNull final RestTriggerRequest request,
            @NonNull final List<TriggerValidationRuleEntity> validationRules,
            @NonNull final List<String> notExistValidationRules
    ) {
        // Unknown header rule names are also reported to process through notExistValidationRules.
        final Set<String> expected = validationRuleResolver.extractExpectedFieldNames(validationRules, TriggerValidationType.HEADERS, notExistValidationRules, true);
        final boolean hasValidation = !expected.isEmpty();
        classifyKeyValues(
                request.getRawHeaders(),
                hasValidation,
                key -> {
                    final Optional<RuleField> ruleField;
                    if (hasValidation) {
                        // The header name is lower-cased for the membership check. Only names
                        // found this way are looked up through getRuleField, and every other
                        // header counts as undeclared.
                        final String lookupKey = key.toLowerCase();
                        if (expected.contains(lookupKey)) {
                            ruleField = getRuleField(validationRules, TriggerValidationType.HEADERS, key);
                        } else {
                            ruleField = Optional.empty();
                        }
                    } else {
                        ruleField = Optional.empty();
                    }
                    return ruleField;
                },
                (k, v) -> request.getHeaders().put(k, v),
                (k, v) -> request.getInvalidHeaders().put(k, v)
        );
    }

    private void classifyQueryParams(
            @NonNull final RestTriggerRequest request,
            @NonNull final List<TriggerValidationRuleEntity> validationRules
    ) {
        // Both target maps are reset so entries are written only from the current raw query map.
        request.getQueryParameters().clear();
        request.getInvalidQueryParameters().clear();

        // Unknown query rule names go into a throwaway list, so they never add to the 404 raised
        // in process.
        final Set<String> expected = validationRuleResolver.extractExpectedFieldNames(validationRules, TriggerValidationType.QUERY_PARAMS, new ArrayList<>(), false);
        final boolean hasValidation = !expected.isEmpty();

        classifyKeyValues(
                request.getRawQueryParameters(),
                hasValidation,
                key -> getRuleField(validationRules, TriggerValidationType.QUERY_PARAMS, key),
                (k, v) -> request.getQueryParameters().put(k, v),
                (k, v) -> request.getInvalidQueryParameters().put(k, v)
        );
    }

    /**
     * Shared routing for headers and query parameters. Without rules, every entry goes to valid
     * unchanged and uncoerced. With rules, a declared key goes to valid in its coerced form, or to
     * invalid with the original echoed as valid. An undeclared key goes to both maps, and a
     * top-level "null" placeholder goes only to invalid as null.
     */
    private void classifyKeyValues(@NonNull final Map<String, Object> raw,
                                   final boolean hasValidation,
                                   @NonNull final Function<String, Optional<RuleField>> resolveRuleField,
                                   @NonNull final BiConsumer<String, Object> putValid,
                                   @NonNull final BiConsumer<String, Object> putInvalid) {

        for (final Map.Entry<String, Object> e : raw.entrySet()) {
            final String key = e.getKey();
            final Object value = e.getValue();

            if (!hasValidation) {
                putValid.accept(key, value);
                continue;
            }

            // Only a whole-value "null" string counts here; "null" elements inside lists are
            // handled in the array branch.
            final boolean isTopLevelStringNull = (value instanceof String s) && "null".equalsIgnoreCase(s);
            final Optional<RuleField> fieldOpt = resolveRuleField.apply(key);

            if (fieldOpt.isPresent()) {
                final RuleField field = fieldOpt.get();
                final DataType dt = field.getDataType();

                if (isTopLevelStringNull) {
                    putInvalid.accept(key, null);
                    continue;
                }

                // An ARRAY rule with a sub-type checks each element. An ARRAY rule without one
                // falls through to coerceScalar, which always fails for ARRAY.
                if (dt == DataType.ARRAY && field.getGenericSubType() != null) {
                    final GenericSubType subType = field.getGenericSubType();

                    // Example with INTEGER sub-type: ["1","null","3"] gives valid [1,3] and
                    // invalid ["1",null,"3"], while ["1","x"] stops at "x" and fails as a whole.
                    if (value instanceof List<?> list) {
                        boolean anyInvalid = false;
                        boolean hardFail = false; // invalid against sub-type (non-null)

                        final ArrayList<Object> validElems = new ArrayList<>(list.size());
                        final ArrayList<Object> invalidCopy = new ArrayList<>(list.size());

                        for (Object elem : list) {
                            // Placeholder elements mark the list invalid but do not stop the scan.
                            if (elem instanceof String es && "null".equalsIgnoreCase(es)) {
                                anyInvalid = true;
                                invalidCopy.add(null);   // ONLY invalid copy
                                continue;
                            }
                            Object coerced = coerceToSubType(elem, subType);
                            if (coerced == COERCION_FAIL) {
                                anyInvalid = true;
                                hardFail = true;
                                // Elements after the first unconvertible one are not examined.
                                break;   // break immediately on first invalid element
                            }
                            validElems.add(coerced);
                            invalidCopy.add(elem);
                        }

                        if (hardFail) {
                            // ANY invalid element -> INVALID gets the entire ARRAY; VALID echoes original
                            putInvalid.accept(key, normalizeNull(value));
                            putValid.accept(key, value);
                            continue;
                        }

                        if (anyInvalid) {
                            // Only null elements -> ONLY INVALID gets ARRAY-with-nulls; VALID gets ARRAY-with-valid-elements
                            putInvalid.accept(key, invalidCopy);
                            putValid.accept(key, validElems);
                        } else {
                            // all valid -> ONLY VALID gets it
                            putValid.accept(key, validElems);
                        }
                        continue;
                    } else {
                        // not a list for ARRAY -> INVALID; VALID echoes original
                        putInvalid.accept(key, normalizeNull(value));
                        // A value that is not a List fails an ARRAY rule. Example: ?ids=5 arrives
                        // as Long 5, so it is stored as invalid and echoed unchanged as valid.
                        putValid.accept(key, value);
                        continue;
                    }
                }

                // Scalar coercion against dt
                final Object coerced = coerceScalar(value, dt);
                // Example: ?page=2 arrives as Long 2 and becomes Integer 2 for an INTEGER rule.
                // ?page=x stays "x", fails, and is stored as invalid and echoed as valid.
                if (coerced != COERCION_FAIL) {
                    putValid.accept(key, coerced);
                } else {
                    putInvalid.accept(key, normalizeNull(value));
                    putValid.accept(key, value);
                }

            } else {
                // Field not found in validation: route by top-level null
                if (isTopLevelStringNull) {
                    // null after validation is defined -> ONLY INVALID
                    putInvalid.accept(key, null);
                } else {
                    // An undeclared key with a real value appears in both maps, so downstream code
                    // still sees it while it is flagged.
                    putInvalid.accept(key, value);
                    putValid.accept(key, value);
                }
            }
        }
    }

    /**
     * Maps the placeholder "null" in any case to a real null and returns every other value
     * unchanged.
     */
    private Object normalizeNull(Object v) {
        return (v instanceof String s && "null".equalsIgnoreCase(s)) ? null : v;
    }

    /**
     * A null input returns null, which callers treat as success. Parse exceptions such as
     * NumberFormatException are caught below and turned into the sentinel.
     */
    private Object coerceScalar(Object value, DataType dt) {
        if (value == null) return null;
        try {
            return switch (dt) {
                case STRING -> (value instanceof String) ? value : String.valueOf(value);
                // Accepts Integer, whole numbers of other types and numeric strings. Double 5.0
                // gives 5, while Double 5.5 or the string "5.0" fail.
                case INTEGER -> {
                    if (value instanceof Integer) yield value;
                    if (value instanceof Number n) {
                        if (isWholeNumber(n)) yield n.intValue();
                        yield COERCION_FAIL;
                    }
                    if (value instanceof String s) yield Integer.valueOf(s);
                    yield COERCION_FAIL;
                }
                case LONG -> {
                    if (value instanceof Long) yield value;
                    if (value instanceof Number n) {
                        if (isWholeNumber(n)) yield n.longValue();
                        yield COERCION_FAIL;
                    }
                    if (value instanceof String s) yield Long.valueOf(s);
                    yield COERCION_FAIL;
                }
                // Any Number is widened or narrowed to double, and strings go through
                // Double.valueOf.
                case DOUBLE -> {
                    if (value instanceof Double) yield value;
                    if (value instanceof Number n) yield n.doubleValue();
                    if (value instanceof String s) yield Double.valueOf(s);
                    yield COERCION_FAIL;
                }
                // Only Boolean values or the strings true/false in any case pass. Numbers such as
                // 1 fail.
                case BOOLEAN -> {
                    if (value instanceof Boolean) yield value;
                    if (value instanceof String s) {
                        if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
                            yield Boolean.valueOf(s);
                        }
                        yield COERCION_FAIL;
                    }
                    yield COERCION_FAIL;
                }
                // Parseable strings are kept as written. A Number is read as epoch milliseconds,
                // so 0 becomes 1970-01-01T00:00:00Z.
                case TIMESTAMP -> {
                    if (value instanceof String s) {
                        yield isParsableTimestamp(s) ? s : COERCION_FAIL;
                    } else if (value instanceof OffsetDateTime odt) {
                        yield odt.toString();
                    } else if (value instanceof LocalDateTime ldt) {
                        yield ldt.toString();
                    } else if (value instanceof Number n) {
                        yield Instant.ofEpochMilli(n.longValue()).toString();
                    } else {
                        yield COERCION_FAIL;
                    }
                }
                case ARRAY -> COERCION_FAIL;
                // These types pass through untouched, so NUMBER keeps the original numeric type
                // and precision.
                case OBJECT, NUMBER, FILE_JSON, FILE_XML -> value;
                default -> COERCION_FAIL;
            };
        } catch (Exception ignore) {
            return COERCION_FAIL;
        }
    }

    /**
     * Element-level counterpart of coerceScalar. STRING rejects the "null" placeholder, and there
     * is no LONG branch, so any sub-type not listed falls to default and fails.
     */
    private Object coerceToSubType(Object value, GenericSubType subType) {
        // A real null element returns null rather than the sentinel, so a JSON body list [1,null]
        // under INTEGER yields valid [1,null].
        if (value == null) return null;
        try {
            return switch (subType) {
                case STRING -> {
                    if (value instanceof String s && "null".equalsIgnoreCase(s)) {
                        yield COERCION_FAIL;
                    }
                    yield (value instanceof String) ? value : String.valueOf(value);
                }
                case INTEGER -> {
                    if (value instanceof Integer) yield value;
                    if (value instanceof Number n) {
                        if (isWholeNumber(n)) yield n.intValue();
                        yield COERCION_FAIL;
                    }
                    if (value instanceof String s) yield Integer.valueOf(s);
                    yield COERCION_FAIL;
                }
                case DOUBLE -> {
                    if (value instanceof Double) yield value;
                    if (value instanceof Number n) yield n.doubleValue();
                    if (value instanceof String s) yield Double.valueOf(s);
                    yield COERCION_FAIL;
                }
                case BOOLEAN -> {
                    if (value instanceof Boolean) yield value;
                    if (value instanceof String s) {
                        if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
                            yield Boolean.valueOf(s);
                        }
                        yield COERCION_FAIL;
                    }
                    yield COERCION_FAIL;
                }
                case TIMESTAMP -> {
                    if (value instanceof String s) {
                        yield isParsableTimestamp(s) ? s : COERCION_FAIL;
                    } else if (value instanceof OffsetDateTime odt) {
                        yield odt.toString();
                    } else if (value instanceof LocalDateTime ldt) {
                        yield ldt.toString();
                    } else if (value instanceof Number n) {
                        yield Instant.ofEpochMilli(n.longValue()).toString();
                    } else {
                        yield COERCION_FAIL;
                    }
                }
                case OBJECT -> value;
                case NUMBER -> value; // keep original numeric (no rounding)
                default -> COERCION_FAIL;
            };
        } catch (Exception ignore) {
            return COERCION_FAIL;
        }
    }

    /**
     * BigDecimal counts as whole only with scale 0, so parseValue("5.0") produces BigDecimal 5.0,
     * which fails INTEGER. Doubles and floats must be finite with no fraction, and any other
     * Number type, such as BigInteger, returns false.
     */
    private boolean isWholeNumber(Number n) {
        if (n instanceof BigDecimal bd) return bd.scale() == 0;
        if (n instanceof Double || n instanceof Float) {
            final double d = n.doubleValue();
            return Double.isFinite(d) && Math.floor(d) == d;
        }
        return (n instanceof Byte || n instanceof Short || n instanceof Integer || n instanceof Long);
    }

    /**
     * Differs from classifyKeyValues in one way: the "null" placeholder check comes before the
     * rule lookup, so such a key is invalid-only whether or not it is declared. Unknown BODY rule
     * names are added to notExist.
     */
    private void classifyBody(final RestTriggerRequest request,
                              final List<TriggerValidationRuleEntity> rules,
                              final ArrayList<String> notExist) {
        final Map<String, Object> raw = request.getRawBody();

        // With an empty body the resolver is never called, so unknown BODY rule names are reported
        // only for requests that carry a body.
        if (raw == null || raw.isEmpty()) return;

        final Set<String> expected = validationRuleResolver.extractExpectedFieldNames(rules, TriggerValidationType.BODY, notExist, false);

        // No rules for body -> everything VALID. No duplicates.
        if (expected.isEmpty()) {
            request.getBody().putAll(raw);
            return;
        }

        for (final Map.Entry<String, Object> e : raw.entrySet()) {
            final String key = e.getKey();
            final Object val = e.getValue();

            // A JSON null is not a placeholder. It reaches coerceScalar, which returns null, and
            // is stored as valid.
            final boolean isStringNull = (val instanceof String s) && "null".equalsIgnoreCase(s);

            if (isStringNull) {
                // ONLY INVALID
                request.getInvalidBody().put(key, null);
                continue;
            }

            final Optional<RuleField> fieldOpt = getRuleField(rules, TriggerValidationType.BODY, key);
            if (fieldOpt.isEmpty()) {
                // Not declared: INVALID + echo to VALID
                request.getInvalidBody().put(key, val);
                request.getBody().put(key, val);
                continue;
            }

            final RuleField field = fieldOpt.get();

            // Example with INTEGER sub-type: [1,"null",3] gives valid [1,3] and invalid
            // [1,null,3]. [1,"x"] fails as a whole, so the original list is stored as invalid and
            // echoed as valid.
            if (field.getDataType() == DataType.ARRAY && field.getGenericSubType() != null) {
                if (val instanceof List<?> list) {
                    boolean anyInvalid = false;
                    boolean hasNulls = false;
                    boolean hardFail = false; // invalid (non-"null") element

                    final ArrayList<Object> validElems = new ArrayList<>(list.size());
                    final ArrayList<Object> invalidCopy = new ArrayList<>(list.size());

                    for (Object elem : list) {
                        // Treat only top-level string "null" (ignoring case) as a null placeholder
                        if (elem instanceof String es && "null".equalsIgnoreCase(es)) {
                            anyInvalid = true;
                            hasNulls = true;
                            invalidCopy.add(null);
                            continue;
                        }
                        final Object coerced = coerceToSubType(elem, field.getGenericSubType());
                        if (coerced != COERCION_FAIL) {
                            validElems.add(coerced);
                            invalidCopy.add(elem);
                        } else {
                            anyInvalid = true;
                            hardFail = true;
                            break;
                        }
                    }

                    if (hardFail) {
                        // ANY invalid -> INVALID; VALID echo original
                        request.getInvalidBody().put(key, normalizeNull(val));
                        request.getBody().put(key, val);
                        continue;
                    }

                    if (anyInvalid || hasNulls) {
                        // ONLY INVALID contains ARRAY-with-nulls; VALID contains ARRAY-with-valid-elements
                        request.getInvalidBody().put(key, invalidCopy);
                        request.getBody().put(key, validElems);
                    } else {
                        // All valid
                        request.getBody().put(key, validElems);
                    }

                } else {
                    // not a list for ARRAY -> INVALID; VALID echo original
                    request.getInvalidBody().put(key, normalizeNull(val));
                    request.getBody().put(key, val);
                }
                continue;
            }

            // Scalars & OBJECT
            final Object coerced = coerceScalar(val, field.getDataType());

            // Example: {"age":"30"} under an INTEGER rule is stored as 30. {"age":"old"} fails, so
            // "old" is stored as invalid and echoed as valid. OBJECT values pass unchanged.
            if (coerced != COERCION_FAIL) {
                request.getBody().put(key, coerced);
            } else {
                // INVALID; VALID echo original
                request.getInvalidBody().put(key, normalizeNull(val));
                request.getBody().put(key, val);
            }
        }
    }

    @SneakyThrows
    private Object readFileContent(final MultipartFile multipartFile, final long processId) {
        // A part without a content type gets null content. Otherwise its bytes go to the file
        // cache under the process id and part name, and whatever createCacheFile returns becomes
        // the content.
        if (multipartFile.getContentType() == null) return null;
        return cacheFileService.createCacheFile(null, processId, multipartFile.getName(), multipartFile.getBytes());
    }

    @NonNull
    private Optional<RuleField> getRuleField(@NonNull final List<TriggerValidationRuleEntity> validationRules,
                                             @NonNull final TriggerValidationType type,
                                             @NonNull final String key) {
        // Only header names are matched without regard to case.
        final boolean caseInsensitive = type == TriggerValidationType.HEADERS;
        return validationRuleResolver.resolveField(validationRules, type, key, caseInsensitive);
    }

    /**
     * Parses a path segment as JSON: "42" becomes Integer 42 and "true" becomes Boolean true,
     * while "abc" is not JSON and is returned as the string. The placeholder comes back as the
     * string "null" rather than a JSON null, so callers can still recognise it.
     */
    private Object readRequestValue(final String value) {
            if (value == null) {
                return null;
            }
            if ("null".equalsIgnoreCase(value)) {
                return "null";
            }
            try {
                return objectMapper.readValue(value, Object.class);
            } catch (final Exception exception) {
                return value;
            }
    }

    /**
     * Sleeps before every poll, so the first check happens one interval after the event is
     * created. Example: a 5000 ms budget with a 2000 ms wait sleeps 2000, 2000 and then 1000,
     * polling after each sleep.
     */
    private EventRestResponse startEventListening(final long eventId) {
        log.debug("REST TRIGGER start event listening: [{}]", eventId);

        long waitingTimeCounter = 0;
        final int maxTriggerHttpProcessingInMSec = instanceSettingManager.getInstanceProcessingSetting().getMaxTriggerHttpProcessingInMSec();
        while (maxTriggerHttpProcessingInMSec > waitingTimeCounter) {
            final long timeToSleep = Math.min(
                    globalSettingManager.getValues().getTriggerRest().getWaitEventTimeInMSec(),
                    maxTriggerHttpProcessingInMSec - waitingTimeCounter
            );

            try {
                Thread.sleep(timeToSleep);
            } catch (final InterruptedException exception) {
                // The interrupt flag is restored, and leaving the loop ends in the
                // listening-timeout exception below.
                Thread.currentThread().interrupt();
                break;
            }

            waitingTimeCounter += timeToSleep;

            final Optional<EventRestResponse> eventRestResponseOptional = eventRepository.findEventRestResponse(eventId);
            // If the event row cannot be found, waiting stops and the caller gets the listening
            // timeout.
            if (eventRestResponseOptional.isEmpty()) {
                break;
            }

            final EventRestResponse eventRestResponse = eventRestResponseOptional.get();
            // FAILED is returned as well; createResponse turns it into a 500.
            if (EventStatus.SUCCESSFUL.equals(eventRestResponse.status()) || EventStatus.FAILED.equals(eventRestResponse.status())) {
                return eventRestResponse;
            } else if (EventStatus.PROCESS_INACTIVE.equals(eventRestResponse.status())) {
                // The event is marked as sent before the 503 is thrown.
                eventRepository.updateSentFields(eventId);
                throw new HttpException(HttpStatus.SERVICE_UNAVAILABLE, HttpStatus.SERVICE_UNAVAILABLE.getReasonPhrase(), new TriggerRestResponse(eventId));
            } else if (EventStatus.TIMEOUT.equals(eventRestResponse.status())) {
                eventRepository.updateSentFields(eventId);
                throw new HttpException(HttpStatus.REQUEST_TIMEOUT, "Maximum execution time of the process exceeded", new TriggerRestResponse(eventId));
            }

        }

        // Reached when the budget is used up, the event vanished, the thread was interrupted, or
        // the budget is zero or less so no poll ran.
        throw new HttpException(HttpStatus.REQUEST_TIMEOUT, "Maximum event listening time exceeded", new TriggerRestResponse(eventId));
    }

    /**
     * SUCCESS is reported only for exactly 200; any other status, even 201, is marked FAILED. A
     * null statusText falls back to the standard reason phrase.
     */
    private <T> FlowyResponse<T> createResponse(final HttpStatus httpStatus, final String statusText, final T data) {
        return new FlowyResponse<>(
                HttpStatus.OK.equals(httpStatus) ? ResponseStatus.SUCCESS : ResponseStatus.FAILED,
                httpStatus,
                Objects.isNull(statusText) ? httpStatus.getReasonPhrase() : statusText,
                data
        );
    }

    private ResponseEntity<Object> createResponse(final EventRestResponse eventRestResponse) {
        EventRestOutput eventRestOutput = null;
        try {
            // Byte arrays in the stored output are prepared first, then the map is converted to
            // EventRestOutput. convertValue reports conversion failures as
            // IllegalArgumentException, which becomes a 400.
            final Map<String, Object> preparedOutput = cacheFilePreparer.prepareByteArrayMap(eventRestResponse.output());
            eventRestOutput = objectMapper.convertValue(preparedOutput, EventRestOutput.class);
        } catch (final IllegalArgumentException e) {
            throw new HttpBadRequestException("Invalid stored status code");
        }

        // A successful event uses its stored status code when one is present and 200 otherwise.
        // Any other status, in practice FAILED, becomes 500.
        HttpStatus httpStatus = HttpStatus.OK;
        if (EventStatus.SUCCESSFUL.equals(eventRestResponse.status())) {
            if (eventRestOutput != null && eventRestOutput.getStatusCode() != null) {
                httpStatus = eventRestOutput.getStatusCode();
            }
        } else {
            httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
        }

        final MediaType mediaType;
        // The content type comes from the "contentType" entry of the output headers;
        // MediaType.valueOf throws if the text is malformed.
        if (eventRestOutput != null && eventRestOutput.getHeaders() != null && eventRestOutput.getHeaders().get("contentType") != null) {
            mediaType = MediaType.valueOf((String) eventRestOutput.getHeaders().get("contentType"));
        } else {
            mediaType = MediaType.APPLICATION_JSON;
        }

        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(mediaType);

        final Object body = prepareBody(mediaType, httpStatus, eventRestOutput, eventRestResponse.id());

        log.debug("REST TRIGGER create response, event [{}]", eventRestResponse.id());
        // The event is marked as sent only after the body was built, so a failure in prepareBody
        // leaves it unmarked.
        eventRepository.updateSentFields(eventRestResponse.id());

        return new ResponseEntity<>(body, headers, httpStatus);
    }

    private Object prepareBody(final MediaType mediaType, final HttpStatus httpStatus, final EventRestOutput eventRestOutput, final long eventId) {
        // MediaType equality includes parameters, so application/json;charset=UTF-8 is not equal
        // here and takes the byte-body branch.
        if (MediaType.APPLICATION_JSON.equals(mediaType)) {
            // A stored full body is returned as-is, without the FlowyResponse wrapper.
            if (eventRestOutput != null && eventRestOutput.getFullBody() != null) {
                return eventRestOutput.getFullBody();
            }

            final String statusText = eventRestOutput != null ? eventRestOutput.getStatusText() : null;
            // Without output, the payload carries only the event id.
            final TriggerRestResponse triggerRestResponse = eventRestOutput != null ? new TriggerRestResponse(eventId, eventRestOutput.getBody()) : new TriggerRestResponse(eventId);
            return createResponse(httpStatus, statusText, triggerRestResponse);
        } else {
            // For non-JSON types the body is raw bytes, or null when there is no output body.
            return eventRestOutput != null && eventRestOutput.getBody() != null ? getFileBody(eventRestOutput.getBody()) : null;
        }
    }

    private byte[] getFileBody(@NonNull final Object eventRestOutputBody) {
        if (eventRestOutputBody instanceof final byte[] body) {
            return body;
        }

        // An empty list yields an empty byte array instead of going through the decoder.
        if (eventRestOutputBody instanceof final List<?> list && list.isEmpty()) {
            return new byte[0];
        }

        // Any other value is read as Base64 text. Text that is not valid Base64 makes decode throw
        // IllegalArgumentException.
        return Base64.getDecoder().decode(eventRestOutputBody.toString().getBytes());
    }


    /**
     * Turns a query parameter string into the most specific type. "TRUE" becomes Boolean true and
     * "[1,2]" becomes a List. "12" becomes Long 12 and "1.50" becomes BigDecimal 1.50. "1e3" has
     * scale -3, so it becomes Long 1000. A value too large for a long, and plain text such as
     * "abc", stay strings.
     */
    private Object parseValue(String value) {
        // Check for boolean
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.parseBoolean(value);
        }

        // Check for object (simplified)
        if ((value.startsWith("{") && value.endsWith("}")) ||
            (value.startsWith("[") && value.endsWith("]"))) {
            // Bracketed text that is not valid JSON continues to the number check and usually ends
            // up as the original string.
            try {
                return new ObjectMapper().readValue(value, Object.class);
            } catch (Exception ignore) {
            }
        }

        // Check for integer, double, or number
        try {
            // The number's scale decides between BigDecimal and Long. longValueExact throws
            // ArithmeticException when the value does not fit in a long, which leads to the string
            // fallback.
            BigDecimal decimal = new BigDecimal(value);
            if (decimal.scale() > 0) {
                return decimal; // Return BigDecimal for floating-point numbers
            } else {
                return decimal.longValueExact(); // Return Long for integers
            }
        } catch (NumberFormatException | ArithmeticException ignore) {
        }

        // Fallback to string
        return value;
    }

    /**
     * Tries an ISO date-time with offset first and then one without an offset. Any other text
     * returns false.
     */
    private boolean isParsableTimestamp(String s) {
        try { OffsetDateTime.parse(s); return true; } catch (Exception ignore) {
            try { LocalDateTime.parse(s); return true; } catch (Exception ignore2) {
                return false;
            }
        }
    }
}
