/*
 * Validates list fields. The value must be a List, and each element is checked against the generic
 * subtype's validator before the size rules run. When the elements are objects with a named
 * validation rule, each element's fields are validated through ObjectValidator last.
 */
package at.lorrorix.flowy.processing.validations.validators;

import at.lorrorix.flowy.core.cache.services.ValidationRuleCacheCoreService;
import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.core.enums.GenericSubType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.RuleType;
import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.RuleField;
import at.lorrorix.flowy.processing.exceptions.validation.RuleValidationException;
import at.lorrorix.flowy.processing.exceptions.validation.TypeValidationException;
import at.lorrorix.flowy.processing.validations.BaseValidator;
import at.lorrorix.flowy.processing.validations.ValidatorFactory;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public final class ArrayValidator extends BaseValidator {

  private final ValidatorFactory validatorFactory;
  private final ValidationRuleCacheCoreService validationRuleCacheCoreService;
  private final ObjectValidator objectValidator;

  /**
   * The factory is injected lazily because it is itself built from all Validator beans, including
   * this one, and a lazy proxy breaks that cycle.
   */
  public ArrayValidator(@Lazy final ValidatorFactory validatorFactory,
                        final ValidationRuleCacheCoreService validationRuleCacheCoreService,
                        final ObjectValidator objectValidator) {

    this.validatorFactory = validatorFactory;
    this.validationRuleCacheCoreService = validationRuleCacheCoreService;
    this.objectValidator = objectValidator;
  }

  @Override
  public void validate(final Object value, final RuleField ruleField, final TriggerValidationType validationType,
                       final String path) {

    super.validate(value, ruleField, validationType, path);
    // The value != null check is still needed here, because super.validate returns normally for a
    // null value that is not required.
    if (GenericSubType.OBJECT.equals(ruleField.getGenericSubType()) && ruleField.getValidationRuleName() != null && value != null) {
      final var validationRuleEntity = validationRuleCacheCoreService.getOrLoad(ruleField.getValidationRuleName())
          .orElseThrow(() -> new HttpNotFoundException(ResourceType.VALIDATION_RULE, ruleField.getValidationRuleName()));

      final List<Object> objects = (List<Object>) value;
      IntStream.range(0, objects.size()).forEach((index) -> {
        // Element paths append the index, so path "order.items" and index 2 give "order.items.2",
        // which ObjectValidator then extends with each field name.
        final var pathCurrent = path + "." + index;
        // The OBJECT subtype validator already checked in validateType that every element is a
        // Map, so this cast holds.
        final var object = (Map<String, Object>) objects.get(index);
        objectValidator.validate(object, validationRuleEntity.getFields(), validationType, pathCurrent);
      });
    }
  }

  @Override
  public void validateType(final Object value, final RuleField ruleField, final TriggerValidationType validationType,
                           final String path) {
    final List<Object> list;

    try {
      // A value that is not a List fails the cast and is reported as a type mismatch for the
      // field's data type.
      list = (List<Object>) value;
    } catch (final Exception ex) {
      throw TypeValidationException.of(validationType, path, ruleField.getDataType());
    }

    if (ruleField.getGenericSubType() != null) {
      // Each element goes through validateGenericSubType, whose errors name the field and the
      // subtype rather than an element index; without a subtype, elements are not type-checked.
      list.forEach(element -> validatorFactory.getValidator(ruleField.getGenericSubType())
          .validateGenericSubType(element, ruleField, validationType));
    }
  }

  @Override
  protected void validateRules(final Object value, final RuleField ruleField, final TriggerValidationType validationType,
                               final String path) {
    if (ruleField.getRules() != null) {
      ruleField.getRules().forEach(rule -> {
        final var list = (List<Object>) value;
        // Rule values are cast to int. With MIN_SIZE 1, an empty list fails because 0 < 1. Rule
        // types other than the two sizes are ignored.
        if (RuleType.MIN_SIZE.equals(rule.getType())) {
          if (list.size() < (int) rule.getValue()) {
            throw RuleValidationException.of(validationType, path, RuleType.MIN_SIZE);
          }
        } else if (RuleType.MAX_SIZE.equals(rule.getType())) {
          if (list.size() > (int) rule.getValue()) {
            throw RuleValidationException.of(validationType, path, RuleType.MAX_SIZE);
          }
        }
      });
    }
  }

  @Override
  public DataType getType() {
    return DataType.ARRAY;
  }
}
