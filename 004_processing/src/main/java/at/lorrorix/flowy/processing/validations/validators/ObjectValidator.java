/*
 * Validates object fields. The value must be a Map, and when the field names a validation rule,
 * that rule's fields are loaded from the cache and each one is handed to the validator for its own
 * data type. Nested objects and arrays call back here through the factory, so validation recurses
 * with dotted paths.
 */
package at.lorrorix.flowy.processing.validations.validators;

import at.lorrorix.flowy.core.cache.services.ValidationRuleCacheCoreService;
import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.RuleField;
import at.lorrorix.flowy.processing.validations.BaseValidator;
import at.lorrorix.flowy.processing.validations.ValidatorFactory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public final class ObjectValidator extends BaseValidator {

  private final ValidatorFactory validatorFactory;
  private final ValidationRuleCacheCoreService validationRuleCacheCoreService;
  private final ObjectMapper objectMapper;

  /**
   * The factory is injected lazily because it is itself built from all Validator beans, including
   * this one, and a lazy proxy breaks that cycle.
   */
  public ObjectValidator(@Lazy final ValidatorFactory validatorFactory,
                         final ValidationRuleCacheCoreService validationRuleCacheCoreService,
                         final ObjectMapper objectMapper) {

    this.validatorFactory = validatorFactory;
    this.validationRuleCacheCoreService = validationRuleCacheCoreService;
    this.objectMapper = objectMapper;
  }

  @Override
  public void validate(final Object value, final RuleField ruleField, final TriggerValidationType validationType,
                       final String path) {
    super.validate(value, ruleField, validationType, path);

    if (ruleField.getValidationRuleName() != null && value != null) {
      final var validationRule = validationRuleCacheCoreService.getOrLoad(ruleField.getValidationRuleName())
          .orElseThrow(() -> new HttpNotFoundException(ResourceType.VALIDATION_RULE, ruleField.getValidationRuleName()));

      final var valueMap = objectMapper.convertValue(value, new TypeReference<Map<String, Object>>() {
      });
      // This resolves to the Map overload, not a recursive call to this method, because the second
      // argument is a List of fields rather than a RuleField.
      validate(valueMap, validationRule.getFields(), validationType, path);
    }
  }

  @Override
  public boolean isTypeValid(final Object value) {
    return value instanceof Map<?, ?>;
  }

  @Override
  public DataType getType() {
    return DataType.OBJECT;
  }

  public void validate(final Map<String, Object> value, final List<RuleField> ruleFields, final TriggerValidationType type,
                       final String path) {
    ruleFields.forEach(ruleField -> {
      // A null path means top level, so field "name" keeps its bare name; under path "customer" it
      // becomes "customer.name".
      final var currentPath = path == null
          ? ruleField.getName()
          : path + "." + ruleField.getName();

      // header names are matched case-insensitively
      final String key;
      if (TriggerValidationType.HEADERS.equals(type)) {
        // For headers, the first key equal ignoring case wins, so a rule field "Content-Type"
        // finds a header sent as "content-type". If none matches, the exact name is used.
        key = value.keySet().stream()
            .filter((k) -> k.equalsIgnoreCase(ruleField.getName()))
            .findFirst()
            .orElse(ruleField.getName());
      } else {
        key = ruleField.getName();
      }

      // A missing key hands null to the field's validator, which then fails only if the field is
      // required.
      validatorFactory.getValidator(ruleField.getDataType()).validate(value.get(key), ruleField, type, currentPath);
    });
  }
}
