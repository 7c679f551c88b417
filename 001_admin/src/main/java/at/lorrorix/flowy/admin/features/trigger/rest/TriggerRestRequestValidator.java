/*
 * Checks a REST trigger request before it is saved. The URL must avoid reserved prefixes, and no
 * other trigger with the same HTTP method may have an equivalent path. The process must exist and
 * not be a system process, and an attached path-variables validation rule must name exactly the
 * URL's variables. Create and update run the same three steps in the same order; update only adds
 * the trigger's own id so the trigger does not conflict with itself. Each failure is thrown as an
 * HTTP bad-request or not-found exception, and the first failure stops the remaining checks.
 */
package at.lorrorix.flowy.admin.features.trigger.rest;

import static at.lorrorix.flowy.core.enums.ResourceType.PROCESS;
import static at.lorrorix.flowy.core.enums.ResourceType.VALIDATION_RULE;

import at.lorrorix.flowy.admin.features.trigger.rest.requests.TriggerRestRequest;
import at.lorrorix.flowy.admin.features.validation_rule.ValidationRuleAdminRepository;
import at.lorrorix.flowy.core.entities.ValidationRuleEntity;
import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.RuleField;
import at.lorrorix.flowy.core.projections.IdNameProj;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.core.repositories.TriggerRestRepository;

import java.util.List;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
final class TriggerRestRequestValidator {
    /**
     * Captures the name inside each {name} placeholder for the variable comparison, while
     * prepareRegex compiles its own placeholder pattern.
     */
    private static final Pattern URL_VARIABLE_PATTERN = Pattern.compile("\\{([^}]+)}");

    private final ProcessRepository processRepository;
    private final ValidationRuleAdminRepository validationRuleRepository;
    private final TriggerRestRepository triggerRestRepository;

    void validateCreateRequest(@NonNull final TriggerRestRequest request) {
        validateUrl(request.getUrl());
        validatePath(request, null);
        validateRequest(request);
    }

    void validateUpdateRequest(@NonNull final TriggerRestRequest request, final long triggerId) {
        validateUrl(request.getUrl());
        validatePath(request, triggerId);
        validateRequest(request);
    }

    /**
     * This is a plain prefix test, so "/systemx" is rejected too.
     */
    private void validateUrl(@NonNull final String url) {
        if (url.startsWith("/system")) {
            throw new HttpBadRequestException("Trigger url can't start with '/system' path");
        }
        if (url.startsWith("/static-resource")) {
            throw new HttpBadRequestException("Trigger url can't start with '/static-resource' path");
        }
    }

    private void validatePath(@NonNull final TriggerRestRequest request, @Nullable final Long id) {
        final var identicalPathTriggers = triggerRestRepository.findByUrlRegexAndMethod(
            prepareRegex(request.getUrl()), request.getMethod().name());

        // On update the trigger's own row is filtered out; on create any match counts as a
        // conflict.
        final var identicalPathTriggerNames = id == null
            ? identicalPathTriggers.stream().map(IdNameProj::getName).toList()
            : identicalPathTriggers.stream()
                .filter(t -> !t.getId().equals(id))
                .map(IdNameProj::getName)
                .toList();

        if (!identicalPathTriggerNames.isEmpty()) {
            throw new HttpBadRequestException(
                "Triggers with names %s already have identical path".formatted(identicalPathTriggerNames)
            );
        }
    }

    @NonNull
    private String prepareRegex(@NonNull final String url) {
        // Example: "/orders/{id}/items" becomes "^/orders/{[^/]+}/items$". The placeholder name is
        // dropped, so "/orders/{key}/items" yields the same pattern text.
        final var matcher = Pattern.compile("\\{[^{}]+}").matcher(url);
        final var regex = new StringBuilder("^");
        var last = 0;
        while (matcher.find()) {
            regex.append(escapeRegex(url.substring(last, matcher.start()))).append("{[^/]+}");
            last = matcher.end();
        }
        return regex.append(escapeRegex(url.substring(last))).append('$').toString();
    }

    @NonNull
    private static String escapeRegex(@NonNull final String text) {
        // Prefixes each regex metacharacter with a backslash ($0 is the whole match), so "v1.0"
        // becomes "v1\.0" and literal parts match only themselves.
        return text.replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0");
    }

    private void validateRequest(@NonNull final TriggerRestRequest request) {
        // Only non-system processes qualify; a system process gives the same not-found error as a
        // missing one.
        if (!processRepository.existsByIdAndIsSystem(request.getProcessId(), false)) {
            throw new HttpNotFoundException(PROCESS, request.getProcessId());
        }
        // Without validation rules there is nothing to compare the path against.
        if (request.getValidationRules() != null && !request.getValidationRules().isEmpty()) {
            validateUrl(request);
        }
    }

    private void validateUrl(@NonNull final TriggerRestRequest request) {
        // Only the first PATH_VARIABLES rule is checked; any further ones are ignored here.
        final var validationRuleOptional = request.getValidationRules()
            .stream()
            .filter(r -> TriggerValidationType.PATH_VARIABLES.equals(r.getType()))
            .findFirst();

        if (validationRuleOptional.isPresent()) {
            final var validationRuleId = validationRuleOptional.get().getValidationRuleId();
            final var validationRuleEntity = validationRuleRepository.findById(validationRuleId)
                .orElseThrow(() -> new HttpNotFoundException(VALIDATION_RULE, validationRuleId));

            final var variables = getVariables(request);
            // missingInPath holds URL variables absent from the rule, and missingInRule holds rule
            // fields absent from the URL. For example, "/u/{id}/{tab}" with fields [id, name]
            // gives [tab] and [name], which raises the combined message.
            final var missingInPath = getMissingInPath(variables, validationRuleEntity);
            final var missingInRule = getMissingInRule(variables, validationRuleEntity);

            if (!missingInPath.isEmpty() && !missingInRule.isEmpty()) {
                throw new HttpBadRequestException(
                    "Path variables %s are missing in the validation rule, and rule fields %s are missing in the path"
                        .formatted(missingInPath, missingInRule)
                );
            } else if (!missingInPath.isEmpty()) {
                throw new HttpBadRequestException("Path variables %s are missing in the validation rule".formatted(missingInPath));
            } else if (!missingInRule.isEmpty()) {
                throw new HttpBadRequestException("Rule fields %s are missing in the path".formatted(missingInRule));
            }
        }
    }

    @NonNull
    private List<String> getVariables(@NonNull final TriggerRestRequest request) {
        // A variable repeated in the URL appears once per occurrence, so it can be reported twice.
        return URL_VARIABLE_PATTERN.matcher(request.getUrl())
            .results()
            .map(match -> match.group(1))
            .toList();
    }

    @NonNull
    private List<String> getMissingInPath(
        @NonNull final List<String> variables,
        @NonNull final ValidationRuleEntity validationRuleEntity
    ) {
        return variables.stream()
            .filter(v -> validationRuleEntity.getFields().stream().noneMatch(f -> f.getName().equals(v)))
            .toList();
    }

    @NonNull
    private List<String> getMissingInRule(
        @NonNull final List<String> variables,
        @NonNull final ValidationRuleEntity validationRuleEntity
    ) {
        // Field names are compared exactly, so a difference in case counts as missing.
        return validationRuleEntity.getFields().stream()
            .map(RuleField::getName)
            .filter(name -> !variables.contains(name))
            .toList();
    }
}
