/*
 * Collects or looks up fields of validation rules that trigger rules of one type refer to,
 * following each rule's includes depth first. Each rule is read from the cache service first, with
 * a repository lookup by name as fallback. Both public methods create one visited set per call and
 * share it across all trigger rules, so a rule reached twice, or through a cycle, is walked only
 * once.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.cache.models.ValidationRuleCache;
import at.lorrorix.flowy.core.cache.services.ValidationRuleCacheCoreService;
import at.lorrorix.flowy.core.entities.TriggerValidationRuleEntity;
import at.lorrorix.flowy.core.entities.ValidationRuleEntity;
import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.core.models.RuleField;
import at.lorrorix.flowy.core.repositories.ValidationRuleRepository;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class ValidationRuleResolver {

    private final ValidationRuleRepository validationRuleRepository;
    private final ValidationRuleCacheCoreService validationRuleCacheCoreService;

    /**
     * missingRules is the caller's list and is appended to for every rule name found in neither
     * source. With toLowerCase set, the returned names are lowercased. Empty triggerRules, or none
     * of the given type, give an empty set.
     */
    public Set<String> extractExpectedFieldNames(List<TriggerValidationRuleEntity> triggerRules, TriggerValidationType type,
            List<String> missingRules, boolean toLowerCase) {
        Set<String> fieldNames = new HashSet<>();
        Set<String> visited = new HashSet<>();

        for (TriggerValidationRuleEntity tr : triggerRules) {
            if (tr.getType() != type) {
                continue;
            }
            resolveRecursively(tr.getValidationRuleName(), fieldNames, missingRules, toLowerCase, visited);
        }
        return fieldNames;
    }

    /**
     * The search goes through trigger rules in list order, and within a rule checks its own fields
     * before its includes, so the first match in that order is returned. Rules missing from both
     * sources are skipped silently and not recorded anywhere.
     */
    public Optional<RuleField> resolveField(List<TriggerValidationRuleEntity> triggerRules, TriggerValidationType type, String key,
            boolean caseInsensitive) {
        Set<String> visited = new HashSet<>();
        for (TriggerValidationRuleEntity tr : triggerRules) {
            if (tr.getType() != type) {
                continue;
            }
            Optional<RuleField> rf = resolveFieldRecursively(tr.getValidationRuleName(), key, caseInsensitive, visited);
            if (rf.isPresent()) {
                return rf;
            }
        }
        return Optional.empty();
    }

    private void resolveRecursively(String ruleName, Set<String> fieldNames, List<String> missingRules, boolean toLowerCase, Set<String> visited) {
        // add returns false for a name already seen: if A includes B and B includes A, the walk
        // visits A, then B, then stops at A.
        if (!visited.add(ruleName)) {
            return;
        }

        // A cache hit is copied into a new entity holding only its name, fields and includes. On a
        // miss the repository is tried, and only when both miss is the name recorded as missing.
        Optional<ValidationRuleCache> cacheOpt = validationRuleCacheCoreService.getOrLoad(ruleName);
        ValidationRuleEntity ruleEntity = cacheOpt.map(c -> {
            final ValidationRuleEntity v = new ValidationRuleEntity();
            v.setName(c.getName());
            v.setFields(c.getFields());
            v.setIncludes(c.getIncludes());
            return v;
        }).orElseGet(() -> validationRuleRepository.findByName(ruleName).orElseGet(() -> {
            missingRules.add(ruleName);
            return null;
        }));

        if (ruleEntity == null) {
            return;
        }

        for (RuleField f : ruleEntity.getFields()) {
            String n = toLowerCase ? f.getName().toLowerCase() : f.getName();
            fieldNames.add(n);
        }

        if (ruleEntity.getIncludes() != null) {
            for (String child : ruleEntity.getIncludes()) {
                // Null or blank include names are ignored rather than looked up.
                if (child == null || child.isBlank()) {
                    continue;
                }
                resolveRecursively(child, fieldNames, missingRules, toLowerCase, visited);
            }
        }
    }

    private Optional<RuleField> resolveFieldRecursively(String ruleName, String key, boolean caseInsensitive, Set<String> visited) {
        // A rule visited earlier in this call yields empty, so the search ends instead of looping
        // through a cycle.
        if (!visited.add(ruleName)) {
            return Optional.empty();
        }

        Optional<ValidationRuleCache> cacheOpt = validationRuleCacheCoreService.getOrLoad(ruleName);
        ValidationRuleEntity ruleEntity = cacheOpt.map(c -> {
            final ValidationRuleEntity v = new ValidationRuleEntity();
            v.setName(c.getName());
            v.setFields(c.getFields());
            v.setIncludes(c.getIncludes());
            return v;
        }).orElseGet(() -> validationRuleRepository.findByName(ruleName).orElse(null));

        if (ruleEntity == null) {
            return Optional.empty();
        }

        for (RuleField f : ruleEntity.getFields()) {
            // With caseInsensitive set, the key "Email" matches a field named "email"; otherwise
            // the names must be equal exactly.
            boolean matches = caseInsensitive ? f.getName().equalsIgnoreCase(key) : f.getName().equals(key);
            if (matches) {
                return Optional.of(f);
            }
        }

        if (ruleEntity.getIncludes() != null) {
            for (String child : ruleEntity.getIncludes()) {
                if (child == null || child.isBlank()) {
                    continue;
                }
                // Includes are searched in order, and the search returns as soon as one branch
                // finds the key.
                Optional<RuleField> found = resolveFieldRecursively(child, key, caseInsensitive, visited);
                if (found.isPresent()) {
                    return found;
                }
            }
        }
        return Optional.empty();
    }
}
