/*
 * Reuses NumberValidator's type check, so Integer, Long, Double and Float values are all accepted.
 * It replaces the rule checks with MIN_VALUE and MAX_VALUE comparisons done in double.
 */
package at.lorrorix.flowy.processing.validations.validators;

import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.core.enums.RuleType;
import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.core.models.RuleField;
import at.lorrorix.flowy.processing.exceptions.validation.RuleValidationException;

import org.springframework.stereotype.Component;

@Component
public final class DoubleValidator extends NumberValidator {

  @Override
  protected void validateRules(final Object value, final RuleField ruleField, final TriggerValidationType validationType,
                               final String path) {
    if (ruleField.getRules() != null) {
      ruleField.getRules().forEach(rule -> {
        // Both sides are widened to double, so a Long value 7 against a rule value 6.5 compares
        // 7.0 > 6.5 and fails MAX_VALUE.
        final var doubleValue = ((Number) value).doubleValue();
        final var ruleValue = ((Number) rule.getValue()).doubleValue();

        // Rule types other than MAX_VALUE and MIN_VALUE are skipped, although both numbers are
        // still converted for every rule.
        if (RuleType.MAX_VALUE.equals(rule.getType())) {
          if (doubleValue > ruleValue) {
            throw RuleValidationException.of(validationType, path, RuleType.MAX_VALUE);
          }
        } else if (RuleType.MIN_VALUE.equals(rule.getType())) {
          if (doubleValue < ruleValue) {
            throw RuleValidationException.of(validationType, path, RuleType.MIN_VALUE);
          }
        }
      });
    }
  }

  @Override
  public DataType getType() {
    return DataType.DOUBLE;
  }
}
