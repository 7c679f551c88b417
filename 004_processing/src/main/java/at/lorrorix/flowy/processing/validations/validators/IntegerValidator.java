/*
 * Accepts only values whose class is exactly Integer, so a Long or Double fails the type check
 * even when it holds a whole number. It then enforces MIN_VALUE and MAX_VALUE rules.
 */
package at.lorrorix.flowy.processing.validations.validators;

import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.core.enums.RuleType;
import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.core.models.RuleField;
import at.lorrorix.flowy.processing.exceptions.validation.RuleValidationException;
import at.lorrorix.flowy.processing.validations.BaseValidator;

import org.springframework.stereotype.Component;

@Component
public final class IntegerValidator extends BaseValidator {

  @Override
  public boolean isTypeValid(final Object value) {
    return value.getClass().equals(Integer.class);

  }

  @Override
  protected void validateRules(final Object value, final RuleField ruleField, final TriggerValidationType validationType,
                               final String path) {
    if (ruleField.getRules() != null) {
      ruleField.getRules().forEach(rule -> {
        // The rule value is truncated to int, so a MAX_VALUE of 10.7 is compared as 10: a value of
        // 10 passes while 11 fails.
        final var ruleValue = ((Number) rule.getValue()).intValue();
        if (RuleType.MAX_VALUE.equals(rule.getType())) {
          // The Integer cast holds because validate reaches the rules only after isTypeValid has
          // passed.
          if ((Integer) value > ruleValue) {
            throw RuleValidationException.of(validationType, path, RuleType.MAX_VALUE);
          }
        } else if (RuleType.MIN_VALUE.equals(rule.getType())) {
          if ((Integer) value < ruleValue) {
            throw RuleValidationException.of(validationType, path, RuleType.MIN_VALUE);
          }
        }
      });
    }
  }

  @Override
  public DataType getType() {
    return DataType.INTEGER;
  }
}
