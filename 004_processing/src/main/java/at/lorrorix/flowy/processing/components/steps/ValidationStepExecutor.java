/*
 * Checks an object from the steps cache against a named rule set. The merged rule fields are
 * resolved by name, and each field's value is found by a dotted path in the source. A required
 * field is checked for presence first, then passed to a validator chosen by its data type. Failure
 * messages are collected per field name and written to the cache under the target object. In
 * strict mode the step then throws, after the result has been stored.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.core.models.RuleField;
import at.lorrorix.flowy.core.models.steps.properties.validation.ValidationStepProperties;
import at.lorrorix.flowy.core.validation.ValidationRuleCoreService;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.exceptions.ValidationException;
import at.lorrorix.flowy.processing.exceptions.ValidationStepException;
import at.lorrorix.flowy.processing.models.StepArguments;
import at.lorrorix.flowy.processing.validations.Validator;
import at.lorrorix.flowy.processing.validations.ValidatorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ValidationStepExecutor implements StepExecutor<ValidationStepProperties>{
    private final StepsCache stepsCache;
    private final ValidatorFactory validatorFactory;
    private final ValidationRuleCoreService validationRuleCoreService;
    /**
     * SneakyThrows lets checked exceptions raised in this body propagate without a throws clause.
     */
    @Override
    @SneakyThrows
    public void execute(final StepArguments<ValidationStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        final String validationName = properties.getValidationName();
        final String sourceObject = properties.getSourceObject();
        final boolean strictMode = properties.isStrictMode();
        final Long eventId = stepArguments.getEventEntity().getId();

        // Uses get rather than safeGet. The raw Map is cast unchecked to Map<String, Object>.
        final Map<String, Object> source = stepsCache.get(eventId,sourceObject, Map.class);

        // The merged rules arrive as a map; only its values are validated, in that map's iteration
        // order.
        List<RuleField> rules = new ArrayList<>(validationRuleCoreService.resolveMergedRuleFields(validationName).values());

        Map<String, String> validationFailures = new HashMap<>();
        // ok is false exactly when at least one failure was recorded, because every false path
        // also puts into the map.
        boolean ok = performValidation(rules, source, validationFailures);

        final Map<String, Object> target = new HashMap<>();
        // On success the target is {"success": true}. On failure it holds only field-to-message
        // pairs with no "success" key, for example {"email": "Field is required."}.
        if (validationFailures.isEmpty()) {
            target.put("success", true);
        } else {
            target.putAll(validationFailures);
        }

        stepsCache.set(eventId, properties.getTargetObject(), target);

        // The throw comes after the cache write, so the failure map stays available even when
        // strict mode stops the flow.
        if (strictMode && !ok) {
            throw new ValidationStepException("Validation failed: " + String.join(", ", validationFailures.values()));
        }
    }

    private boolean performValidation(List<RuleField> ruleFields, Map<String, Object> sourceObject, Map<String, String> validationFailures) {
        boolean validationSuccess = true;

        // Every rule is checked even after a failure, so all failures are reported together. A
        // repeated field name keeps only the last message.
        for (RuleField field : ruleFields) {
            String fieldName = field.getName();
            Object fieldValue = getFieldValue(sourceObject, fieldName);
            Validator validator = validatorFactory.getValidator(field.getDataType());

            // A missing required field skips its validator. A missing optional field still reaches
            // the validator with a null value.
            if (field.getIsRequired()) {
                if (fieldValue == null) {
                    validationFailures.put(fieldName, "Field is required.");
                    validationSuccess = false;
                    continue;
                }
            }

            boolean isValid = applyValidationUsingValidator(validator, field, fieldValue, fieldName, validationFailures);
            if (!isValid) {
                validationSuccess = false;
            }
        }
        return validationSuccess;
    }

    private boolean applyValidationUsingValidator(Validator validator, RuleField field, Object fieldValue, String fieldName, Map<String, String> validationFailures) {
        try {
            // Validation always runs with the BODY trigger type.
            validator.validate(fieldValue, field, TriggerValidationType.BODY, fieldName);
            return true;
        } catch (ValidationException e) {
            validationFailures.put(fieldName, e.getMessage());
            return false;
        }
    }

    // Resolves a dot-separated path through nested maps or, failing that, declared fields
    private Object getFieldValue(Map<String, Object> sourceObject, String fieldName) {
        try {
            // For example, "address.city" takes get("address") from the source, then get("city")
            // if that is a map. Otherwise it reads the declared field "city" by reflection, which
            // finds fields declared on that class only, not inherited ones.
            String[] fieldParts = fieldName.split("\\.");
            Object currentObject = sourceObject;

            for (String part : fieldParts) {
                if (currentObject instanceof Map<?, ?>) {
                    currentObject = ((Map<?, ?>) currentObject).get(part);
                } else {
                    java.lang.reflect.Field field = currentObject.getClass().getDeclaredField(part);
                    field.setAccessible(true);
                    currentObject = field.get(currentObject);
                }

                // Returning at the first null avoids dereferencing deeper parts, so a missing
                // parent counts as a missing field.
                if (currentObject == null) {
                    return null;
                }
            }
            return currentObject;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new ValidationStepException("Failed to get value for field: " + fieldName, e);
        }
    }

    @Override
    public StepType getType() {
        return StepType.VALIDATION;
    }
}
