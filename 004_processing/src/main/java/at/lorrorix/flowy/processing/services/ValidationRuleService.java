/*
 * Extends a list of validation fields with the fields of rules fetched from the validation-rule
 * cache for the given includes.
 */
package at.lorrorix.flowy.processing.services;

import at.lorrorix.flowy.core.cache.services.ValidationRuleCacheCoreService;
import at.lorrorix.flowy.core.models.RuleField;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ValidationRuleService {

    private final ValidationRuleCacheCoreService validationRuleCacheCoreService;

    /**
     * Without includes the given list itself is returned; otherwise a new list holds the own
     * fields first, then each included rule's fields, so 2 fields plus one rule with 3 fields give
     * 5.
     */
    public List<RuleField> getRules(@NonNull final List<RuleField> fields, final List<String> includes) {
        if (includes == null || includes.isEmpty()) {
            return fields;
        }
        final var rules = new ArrayList<>(fields);
        validationRuleCacheCoreService.getAll(includes).forEach(v -> rules.addAll(v.getFields()));
        return rules;
    }

}
