/*
 * Shared rule checks for uploaded files. Subclasses decide which content type is accepted, while
 * this class enforces MIN_SIZE and MAX_SIZE on the file's content size. Errors here name the field
 * rather than the full path.
 */
package at.lorrorix.flowy.processing.validations.validators;

import at.lorrorix.flowy.core.enums.RuleType;
import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.core.models.RuleField;
import at.lorrorix.flowy.processing.exceptions.validation.RuleValidationException;
import at.lorrorix.flowy.processing.exceptions.validation.TypeValidationException;
import at.lorrorix.flowy.processing.models.RestTriggerMultipartFile;
import at.lorrorix.flowy.processing.validations.BaseValidator;

public abstract class FileValidator extends BaseValidator {

  @Override
  protected void validateRules(final Object value, final RuleField ruleField, final TriggerValidationType validationType,
                               final String path) {
    validateRules(value, ruleField, validationType);
  }

  protected void validateRules(final Object value, final RuleField ruleField, final TriggerValidationType validationType) {
    if (ruleField.getRules() != null) {
      // The type check has already passed by this point, because BaseValidator runs it before the
      // rules, so this cast normally succeeds.
      final var multipartFile = prepareMultipartFile(value, ruleField, validationType);
      ruleField.getRules().forEach(rule -> {
        if (RuleType.MAX_SIZE.equals(rule.getType())) {
          // Rule values are cast to int, so a MAX_SIZE of 1000 rejects a file whose content size
          // is 1001 and accepts one of exactly 1000.
          if (multipartFile.getContentSize() > (int) rule.getValue()) {
            throw RuleValidationException.of(validationType, ruleField.getName(), RuleType.MAX_SIZE);
          }
        } else if (RuleType.MIN_SIZE.equals(rule.getType())) {
          if (multipartFile.getContentSize() < (int) rule.getValue()) {
            throw RuleValidationException.of(validationType, ruleField.getName(), RuleType.MIN_SIZE);
          }
        }
      });
    }
  }

  protected RestTriggerMultipartFile prepareMultipartFile(final Object value, final RuleField ruleField, final
  TriggerValidationType validationType) {
    final RestTriggerMultipartFile multipartFile;

    try {
      // A value that is not a RestTriggerMultipartFile becomes a TypeValidationException keyed by
      // field name, instead of escaping as a ClassCastException.
      multipartFile = (RestTriggerMultipartFile) value;
    } catch (final Exception ex) {
      throw TypeValidationException.of(validationType, ruleField.getName(), ruleField.getDataType());
    }

    return multipartFile;
  }
}
