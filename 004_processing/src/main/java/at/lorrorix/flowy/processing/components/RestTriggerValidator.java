/*
 * Checks an incoming REST trigger request against each validation rule attached to the trigger and
 * stops at the first failure. For each rule it loads the cached rule and resolves its merged
 * fields. ObjectValidator then checks the query parameters, headers, body or path variables that
 * the rule's type selects. On failure the field is recorded in the request's matching invalid map
 * before the exception is rethrown. Those maps are read before the validator runs for each rule,
 * so a field already marked invalid can fail without reaching the validator.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.cache.models.ValidationRuleCache;
import at.lorrorix.flowy.core.cache.services.ValidationRuleCacheCoreService;
import at.lorrorix.flowy.core.entities.TriggerValidationRuleEntity;
import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.RuleField;
import at.lorrorix.flowy.core.validation.ValidationRuleCoreService;
import at.lorrorix.flowy.processing.exceptions.validation.RequiredValidationException;
import at.lorrorix.flowy.processing.exceptions.validation.RuleValidationException;
import at.lorrorix.flowy.processing.exceptions.validation.TypeValidationException;
import at.lorrorix.flowy.processing.models.RestTriggerRequest;
import at.lorrorix.flowy.processing.validations.validators.ObjectValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@RequiredArgsConstructor
@Component
public class RestTriggerValidator {

    private final ObjectValidator objectValidator;
    private final ValidationRuleCoreService validationRuleCoreService;
    private final ValidationRuleCacheCoreService validationRuleCacheCoreService;

    /**
     * Rules are handled in list order, and any exception leaves the forEach, so rules after the
     * first failing one are not checked; an empty rule list validates nothing.
     */
    public void validate(final List<TriggerValidationRuleEntity> validationRules, final RestTriggerRequest request) {
        log.debug("REST TRIGGER request validation for trigger: [{}]", request.getPath());
        validationRules.forEach(triggerValidationRule -> {
            // A rule name that is neither cached nor loadable ends validation with a not-found
            // error naming that rule.
            final ValidationRuleCache validationRule = validationRuleCacheCoreService.getOrLoad(triggerValidationRule.getValidationRuleName())
                .orElseThrow(() -> new HttpNotFoundException(ResourceType.VALIDATION_RULE, triggerValidationRule.getValidationRuleName()));

            final List<RuleField> rules = new ArrayList<>(validationRuleCoreService.resolveMergedRuleFields(validationRule.getName()).values());
            final var type = triggerValidationRule.getType();

            // Runs first so that fields the request already carries as invalid raise the matching
            // required or type error at once.
            maybeThrowIfExpectedInvalid(request, rules, type);

            try {
                switch (type) {
                    case QUERY_PARAMS ->
                        objectValidator.validate(request.getQueryParameters(), rules, TriggerValidationType.QUERY_PARAMS, null);
                    case HEADERS ->
                        objectValidator.validate(request.getHeaders(), rules, TriggerValidationType.HEADERS, null);
                    case BODY ->
                        objectValidator.validate(request.getBody(), rules, TriggerValidationType.BODY, null);
                    case PATH_VARIABLES ->
                        objectValidator.validate(request.getPathVariables(), rules, TriggerValidationType.PATH_VARIABLES, null);
                }
            } catch (RuleValidationException e) {
                // Rule failures carry the rejected value, so it is recorded as given before the
                // same exception is rethrown.
                markInvalidAndKeepValid(request, e.getValidationType(), e.getFieldName(), e.getRejectedValue());
                throw e;
            } catch (RequiredValidationException e) {
                // A missing required field is recorded with a null value, which the pre-check
                // later reads as missing rather than mistyped.
                markMissing(request, e.getValidationType(), e.getFieldName());
                throw e;
            } catch (TypeValidationException e) {
                // Type failures carry no value, so the marker takes the field's current value from
                // the request itself.
                markInvalidAndKeepValid(request, e.getValidationType(), e.getFieldName(), null);
                throw e;
            }
        });
    }

    /**
     * Turns entries already in this section's invalid map into exceptions. A null entry means the
     * field is missing and throws only when the rule field is required. A non-null entry throws a
     * type error, naming the element type when the rule field is an array with a generic subtype.
     * Invalid fields without a matching rule field are skipped. Example: an invalid query map
     * {page=null} with page required throws RequiredValidationException for page.
     */
    private void maybeThrowIfExpectedInvalid(RestTriggerRequest req, List<RuleField> rules, TriggerValidationType type) {
        final var invalid = switch (type) {
            case QUERY_PARAMS -> req.getInvalidQueryParameters();
            case HEADERS -> req.getInvalidHeaders();
            case BODY -> req.getInvalidBody();
            case PATH_VARIABLES -> req.getInvalidPathVariables();
        };
        if (invalid.isEmpty()) {
            return;
        }

        // header names are matched regardless of case
        boolean caseInsensitive = (type == TriggerValidationType.HEADERS);

        for (var field : invalid.keySet()) {
            final var rf = findRuleField(rules, field, caseInsensitive);
            if (rf == null) {
                continue;
            }

            final var invalidValue = invalid.get(field);
            final var required = Boolean.TRUE.equals(rf.getIsRequired());

            if (invalidValue == null) {
                if (required) {
                    throw RequiredValidationException.of(type, field);
                }
                continue;
            }

            if ((rf.getDataType() == DataType.ARRAY) && (rf.getGenericSubType() != null)) {
                throw TypeValidationException.ofGeneric(type, field, rf.getGenericSubType());
            } else {
                throw TypeValidationException.of(type, field, rf.getDataType());
            }
        }
    }

    /**
     * Returns the first rule field with the same name, or null. In case-insensitive mode both
     * names are lower-cased, so "X-Trace" matches a rule named "x-trace"; a rule field with a null
     * name never matches.
     */
    private RuleField findRuleField(List<RuleField> rules, String field, boolean caseInsensitive) {
        if (!caseInsensitive) {
            for (var rf : rules) {
                if (field.equals(rf.getName())) {
                    return rf;
                }
            }
        } else {
            final var f = field.toLowerCase();
            for (var rf : rules) {
                if ((rf.getName() != null) && (f.equals(rf.getName().toLowerCase()))) {
                    return rf;
                }
            }
        }
        return null;
    }

    /**
     * Records the failing field in its section's invalid map. Without a rejected value, body
     * fields are looked up by dotted path and other sections by key. Example: header count
     * rejected as "abc" ends as count=abc in both the invalid and the regular headers.
     */
    private void markInvalidAndKeepValid(RestTriggerRequest req, TriggerValidationType type, String field, Object rejectedValue) {
        final var invalid = switch (type) {
            case QUERY_PARAMS -> req.getInvalidQueryParameters();
            case HEADERS -> req.getInvalidHeaders();
            case BODY -> req.getInvalidBody();
            case PATH_VARIABLES -> req.getInvalidPathVariables();
        };
        final var valid = switch (type) {
            case QUERY_PARAMS -> req.getQueryParameters();
            case HEADERS -> req.getHeaders();
            case BODY -> req.getBody();
            case PATH_VARIABLES -> req.getPathVariables();
        };

        Object value = (rejectedValue != null) ? rejectedValue
            : (type == TriggerValidationType.BODY ? resolveBodyValueByPath(valid, field) : valid.get(field));

        invalid.put(field, value);

        // Body values stay only in the invalid map, and the text "null" in any case is not written
        // back as a regular value.
        if (((value instanceof String s) && "null".equalsIgnoreCase(s)) || (type == TriggerValidationType.BODY)) {
            return;
        }

        valid.put(field, value);
    }

    @SuppressWarnings("unchecked")
    private Object resolveBodyValueByPath(Map<String, Object> body, String dottedPath) {
        if ((body == null) || (dottedPath == null) || dottedPath.isEmpty()) {
            return null;
        }

        Object cur = body;
        for (var part : dottedPath.split("\\.")) {
            // Maps are tried first, so a numeric segment under a map is read as a key, not as an
            // index.
            if (cur instanceof Map<?, ?> m) {
                cur = ((Map<String, Object>) m).get(part);
            } else if (cur instanceof List<?> list && isInteger(part)) {
                final var idx = Integer.parseInt(part);
                if ((idx < 0) || (idx >= list.size())) {
                    return null;
                }
                cur = list.get(idx);
            } else {
                return null;
            }
        }
        return cur;
    }

    /**
     * Accepts an optional leading sign followed by digits, so "-1" passes here and is then turned
     * away by the range check; the empty string is rejected.
     */
    private boolean isInteger(String s) {
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            if ((i == 0) && ((c == '-') || (c == '+'))) {
                continue;
            }
            if ((c < '0') || (c > '9')) {
                return false;
            }
        }
        return !s.isEmpty();
    }

    /**
     * putIfAbsent keeps any value already recorded for the field, so an earlier rejected value is
     * not replaced by the missing marker.
     */
    private void markMissing(RestTriggerRequest req, TriggerValidationType type, String field) {
        switch (type) {
            case QUERY_PARAMS -> req.getInvalidQueryParameters().putIfAbsent(field, null);
            case HEADERS -> req.getInvalidHeaders().putIfAbsent(field, null);
            case BODY -> req.getInvalidBody().putIfAbsent(field, null);
            case PATH_VARIABLES -> req.getInvalidPathVariables().putIfAbsent(field, null);
        }
    }
}
