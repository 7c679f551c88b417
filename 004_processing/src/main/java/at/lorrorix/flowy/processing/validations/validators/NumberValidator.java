/*
 * General numeric validator that accepts exactly Integer, Long, Double or Float and checks
 * MIN_VALUE and MAX_VALUE, comparing in the value's own type. It is non-final because
 * DoubleValidator extends it, reusing the type check but swapping in double-only comparisons.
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
public class NumberValidator extends BaseValidator {

  @Override
  public boolean isTypeValid(final Object value) {
    // These are exact class checks, so other Number types such as BigDecimal, Short or Byte are
    // rejected.
    return value.getClass().equals(Integer.class)
        || value.getClass().equals(Long.class)
        || value.getClass().equals(Double.class)
        || value.getClass().equals(Float.class);

  }

  @Override
  protected void validateRules(final Object value, final RuleField ruleField, final TriggerValidationType validationType,
                               final String path) {
    // With no rules, only the required and type checks apply.
    if (ruleField.getRules() == null) {
      return;
    }

    ruleField.getRules().forEach(rule -> {
      if (RuleType.MAX_VALUE.equals(rule.getType())) {
        final boolean isMaxValueInvalid;
        // The branches follow the value's runtime type; the final else can cast to Double because
        // isTypeValid admits only these four classes.
        if (value instanceof final Integer integerValue) {
          isMaxValueInvalid = integerValue > ((Number) rule.getValue()).intValue();
        } else if (value instanceof final Long longValue) {
          isMaxValueInvalid = longValue > ((Number) rule.getValue()).longValue();
        } else if (value instanceof final Float floatValue) {
          isMaxValueInvalid = floatValue > ((Number) rule.getValue()).floatValue();
        } else {
          isMaxValueInvalid = (Double) value > ((Number) rule.getValue()).doubleValue();
        }

        if (isMaxValueInvalid) {
          throw RuleValidationException.of(validationType, path, RuleType.MAX_VALUE);
        }
      } else if (RuleType.MIN_VALUE.equals(rule.getType())) {
        final boolean isMinValueInvalid;
        // As with the maximum, the rule value takes the value's type. MIN_VALUE 5.5 against
        // Integer 5 compares 5 < 5 and passes, while against Double 5.0 it compares 5.0 < 5.5 and
        // fails.
        if (value instanceof final Integer integerValue) {
          isMinValueInvalid = integerValue < ((Number) rule.getValue()).intValue();
        } else if (value instanceof final Long longValue) {
          isMinValueInvalid = longValue < ((Number) rule.getValue()).longValue();
        } else if (value instanceof final Float floatValue) {
          isMinValueInvalid = floatValue < ((Number) rule.getValue()).floatValue();
        } else {
          isMinValueInvalid = (Double) value < ((Number) rule.getValue()).doubleValue();
        }

        if (isMinValueInvalid) {
          throw RuleValidationException.of(validationType, path, RuleType.MIN_VALUE);
        }
      }
    });
  }

  @Override
  public DataType getType() {
    return DataType.NUMBER;
  }
}
