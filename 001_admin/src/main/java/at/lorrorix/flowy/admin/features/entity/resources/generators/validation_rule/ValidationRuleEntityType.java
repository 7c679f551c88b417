/*
 * Enumerates four validation rule kinds: BODY, ID, SEARCH and UPDATE.
 */
package at.lorrorix.flowy.admin.features.entity.resources.generators.validation_rule;

public enum ValidationRuleEntityType {
    BODY,
    ID,
    SEARCH,
    UPDATE
}
