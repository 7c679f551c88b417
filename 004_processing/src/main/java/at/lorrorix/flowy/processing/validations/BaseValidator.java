/*
 * Template for the value validators: validate handles null and required values, then runs the type
 * check and then the rule checks. Subclasses supply the specifics by overriding isTypeValid,
 * validateRules or validateType. A failed type check always surfaces as TypeValidationException,
 * whether the check returns false or throws.
 */
package at.lorrorix.flowy.processing.validations;

import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.core.models.RuleField;
import at.lorrorix.flowy.processing.exceptions.validation.RequiredValidationException;
import at.lorrorix.flowy.processing.exceptions.validation.TypeValidationException;

public abstract class BaseValidator implements Validator {

  @Override
  public void validate(final Object value, final RuleField ruleField, final TriggerValidationType validationType,
                       final String path) {

    // A null value is rejected only when isRequired is exactly Boolean.TRUE; a null or false flag
    // lets it pass with no type or rule checks.
    if (value == null && Boolean.TRUE.equals(ruleField.getIsRequired())) {
      throw RequiredValidationException.of(validationType, path);
    } else if (value == null) {
      return;
    }

    // The type check must come first, because subclasses cast the value in validateRules and rely
    // on it already having the checked type.
    validateType(value, ruleField, validationType, path);
    validateRules(value, ruleField, validationType, path);
  }

  @Override
  public boolean isTypeValid(final Object value) {
    // The default rejects every value, so a subclass that relies on the inherited validateType or
    // validateGenericSubType must override this.
    return false;
  }

  protected void validateRules(final Object value, final RuleField ruleField, final TriggerValidationType validationType,
                               final String path) {
  }

  @Override
  public void validateType(final Object value, final RuleField ruleField, final TriggerValidationType validationType,
                           final String path) {
    boolean isValid;
    try {
      isValid = isTypeValid(value);
    } catch (final Exception ex) { // any failure while checking the type counts as a type mismatch
      throw TypeValidationException.of(validationType, path, ruleField.getDataType());
    }

    if (!isValid) {
      throw TypeValidationException.of(validationType, path, ruleField.getDataType());
    }
  }

  @Override
  public void validateGenericSubType(final Object value, final RuleField ruleField, final TriggerValidationType validationType) {
    boolean isValid;
    try {
      isValid = isTypeValid(value);
    } catch (final Exception ex) { // any failure while checking the type counts as a type mismatch
      throw TypeValidationException.ofGeneric(validationType, ruleField.getName(), ruleField.getGenericSubType());
    }

    if (!isValid) {
      throw TypeValidationException.ofGeneric(validationType, ruleField.getName(), ruleField.getGenericSubType());
    }
  }
}
