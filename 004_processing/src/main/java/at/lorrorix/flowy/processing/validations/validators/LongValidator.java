/*
 * Accepts Integer and Long values and checks MIN_VALUE and MAX_VALUE rules by comparing both sides
 * as long.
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
public final class LongValidator extends BaseValidator {

  @Override
  public boolean isTypeValid(final Object value) {
    return value.getClass().equals(Integer.class) || value.getClass().equals(Long.class);
  }

  /**
   * Declared public, widening the protected hook, so it can be called directly without the null
   * and type checks that validate performs first.
   */
  @Override
  public void validateRules(final Object value, final RuleField ruleField, final TriggerValidationType validationType,
                            final String path) {
    if (ruleField.getRules() != null) {
      ruleField.getRules().forEach(rule -> {
        // Widening to long lets an Integer value compare with a Long rule: value 5 against
        // MIN_VALUE 10 fails because 5 < 10. A rule value of 9.9 is truncated to 9.
        final long longValue = ((Number) value).longValue();
        final long ruleValue = ((Number) rule.getValue()).longValue();

        if (RuleType.MAX_VALUE.equals(rule.getType())) {
          if (longValue > ruleValue) {
            throw RuleValidationException.of(validationType, path, RuleType.MAX_VALUE);
          }
        } else if (RuleType.MIN_VALUE.equals(rule.getType())) {
          if (longValue < ruleValue) {
            throw RuleValidationException.of(validationType, path, RuleType.MIN_VALUE);
          }
        }
      });
    }
  }

  @Override
  public DataType getType() {
    return DataType.LONG;
  }
}
