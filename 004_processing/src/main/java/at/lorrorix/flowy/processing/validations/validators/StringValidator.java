/*
 * Validates text fields: besides String, it accepts Integer, Long, Double, Boolean and Date values
 * and applies length and regex rules to their toString form.
 */
package at.lorrorix.flowy.processing.validations.validators;

import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.core.enums.RuleType;
import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.core.models.RuleField;
import at.lorrorix.flowy.core.services.RegexTestService;
import at.lorrorix.flowy.processing.exceptions.validation.RuleValidationException;
import at.lorrorix.flowy.processing.validations.BaseValidator;

import java.util.Date;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class StringValidator extends BaseValidator {

  private final RegexTestService regexTestService;

  @Override
  public boolean isTypeValid(final Object value) {
    // These are exact class checks, so a Float or Map value fails the type check.
    return value.getClass().equals(String.class)
        || value.getClass().equals(Integer.class)
        || value.getClass().equals(Long.class)
        || value.getClass().equals(Double.class)
        || value.getClass().equals(Boolean.class)
        || value.getClass().equals(Date.class);
  }

  @Override
  protected void validateRules(final Object value, final RuleField ruleField, final TriggerValidationType validationType,
                               final String path) {

    if (ruleField.getRules() == null) {
      return;
    }

    ruleField.getRules().forEach(rule -> {
      if (RuleType.MAX_LENGTH.equals(rule.getType())) {
        // Length is measured on toString, so Integer 12345 counts as 5 characters and fails
        // MAX_LENGTH 4; the rule value must be an Integer for the int cast.
        if (value.toString().length() > (int) rule.getValue()) {
          throw RuleValidationException.of(validationType, path, RuleType.MAX_LENGTH);
        }
      } else if (RuleType.MIN_LENGTH.equals(rule.getType())) {
        if (value.toString().length() < (int) rule.getValue()) {
          throw RuleValidationException.of(validationType, path, RuleType.MIN_LENGTH);
        }
      } else if (RuleType.REGEX.equals(rule.getType())) {
        // The pattern comes from the rule value's toString, and the match decision is delegated to
        // RegexTestService, which decides whether the whole string must match.
        if (!regexTestService.matches(rule.getValue().toString(), value.toString())) {
          throw RuleValidationException.of(validationType, path, RuleType.REGEX);
        }
      }
    });
  }

  @Override
  public DataType getType() {
    return DataType.STRING;
  }
}
