/*
 * Builds the effective field map of a validation rule by merging, recursively, the fields of the
 * rules it includes with its own fields. Rules are fetched through the cache reader's getOrLoad. A
 * missing rule raises HttpNotFoundException, and an include cycle raises IllegalStateException.
 */
package at.lorrorix.flowy.core.validation;

import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.RuleField;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ValidationRuleCoreService {

    private final ValidationRuleCacheReader validationRuleCacheReader;

    public Map<String, RuleField> resolveMergedRuleFields(@NonNull final String ruleName) {
        return resolveMergedRuleFields(ruleName, new HashSet<>());
    }

    private Map<String, RuleField> resolveMergedRuleFields(@NonNull final String ruleName,
                                                           final Set<String> visited) {
        // visited holds only the rules on the current include path, because each name is removed
        // again before returning. A rule reached twice through different includes is therefore
        // resolved again, not treated as a cycle.
        if (!visited.add(ruleName)) {
            throw new IllegalStateException("Cycle detected in validation rule inheritance: " + ruleName);
        }

        final var optionalRule = validationRuleCacheReader.getOrLoad(ruleName);
        if (optionalRule.isEmpty()) {
            throw new HttpNotFoundException(ResourceType.VALIDATION_RULE, ruleName);
        }

        final var rule = optionalRule.get();
        final var result = new LinkedHashMap<String, RuleField>();

        if (rule.getIncludes() != null) {
            for (final var includedRuleName : rule.getIncludes()) {
                final var childFields = resolveMergedRuleFields(includedRuleName, visited);
                for (final var entry : childFields.entrySet()) {
                    // putIfAbsent lets an earlier include win over a later one, and the rule's own
                    // fields below replace anything included. For example, if A includes B then C,
                    // B has x, C has x and y, and A has y, then x comes from B and y from A.
                    result.putIfAbsent(entry.getKey(), new RuleField(entry.getValue()));
                }
            }
        }

        if (rule.getFields() != null) {
            for (final var field : rule.getFields()) {
                result.put(field.getName(), new RuleField(field));
            }
        }

        visited.remove(ruleName);
        return result;
    }

}
