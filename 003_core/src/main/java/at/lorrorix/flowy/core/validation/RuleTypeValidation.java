/*
 * Validates one rule field definition in a fixed order. A generic subtype requires the ARRAY data
 * type, and a named validation rule must exist in the repository. Each rule's value must then suit
 * its rule type, and each rule type must fit the field's data type. The first failing step writes
 * its own message and stops. The repository comes in through the constructor, so the validator is
 * created as a Spring component.
 */
package at.lorrorix.flowy.core.validation;

import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.core.enums.RuleType;
import at.lorrorix.flowy.core.models.RuleField;
import at.lorrorix.flowy.core.models.RuleValue;
import at.lorrorix.flowy.core.repositories.ValidationRuleRepository;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class RuleTypeValidation
        implements ConstraintValidator<RuleTypeConstraint, RuleField> {

    private final ValidationRuleRepository validationRuleRepository;

    @Override
    public boolean isValid(final RuleField ruleField, final ConstraintValidatorContext context) {
        final var hibernateContext = context.unwrap(HibernateConstraintValidatorContext.class);

        if (!isGenericTypeValid(ruleField, hibernateContext)) {
            return false;
        }
        if (!isValidationRuleValid(ruleField, hibernateContext)) {
            return false;
        }
        // An empty rule list is accepted here, before the value and type checks, so it never
        // reaches the data-type switch, whose default would reject it.
        if (ruleField.getRules().isEmpty()) {
            return true;
        }
        if (!isRuleValuesValid(ruleField.getRules(), hibernateContext)) {
            return false;
        }

        final boolean allMatch;
        // A mismatch here keeps the annotation's default message, unlike the earlier checks. For
        // example, a STRING field with MIN_LENGTH and REGEX passes, but adding MAX_VALUE fails it.
        switch (ruleField.getDataType()) {
            case STRING -> allMatch = ruleField.getRules()
                    .stream()
                    .allMatch(r -> RuleType.MAX_LENGTH.equals(r.getType()) ||
                                   RuleType.MIN_LENGTH.equals(r.getType()) ||
                                   RuleType.REGEX.equals(r.getType()));
            case NUMBER, INTEGER, DOUBLE -> allMatch = ruleField.getRules()
                    .stream()
                    .allMatch(r -> RuleType.MAX_VALUE.equals(r.getType()) ||
                                   RuleType.MIN_VALUE.equals(r.getType()));
            case ARRAY, FILE_JSON, FILE_XML -> allMatch = ruleField.getRules()
                    .stream()
                    .allMatch(r -> RuleType.MAX_SIZE.equals(r.getType()) ||
                                   RuleType.MIN_SIZE.equals(r.getType()));
            // Every other data type is rejected as soon as it carries at least one rule.
            default -> allMatch = false;
        }
        return allMatch;
    }

    private boolean isGenericTypeValid(
            final RuleField ruleField,
            final HibernateConstraintValidatorContext hibernateContext) {
        if (ruleField.getGenericSubType() != null && !DataType.ARRAY.equals(ruleField.getDataType())) {
            hibernateContext.disableDefaultConstraintViolation();
            hibernateContext.buildConstraintViolationWithTemplate(
                            "Data type must be an array, because generic subtype was specified")
                    .addConstraintViolation();
            return false;
        }
        return true;
    }

    private boolean isValidationRuleValid(
            final RuleField ruleField,
            final HibernateConstraintValidatorContext hibernateContext) {
        if (ruleField.getValidationRuleName() != null &&
            !validationRuleRepository.existsByName(ruleField.getValidationRuleName())) {
            hibernateContext.disableDefaultConstraintViolation();
            hibernateContext.buildConstraintViolationWithTemplate(
                            "Related validation rule was not found")
                    .addConstraintViolation();
            return false;
        }
        return true;
    }

    private boolean isRuleValuesValid(
            final List<RuleValue> rules,
            final HibernateConstraintValidatorContext hibernateContext) {
        for (final var rule : rules) {
            // REGEX rules reject Integer values and all other rule types reject String values.
            // Values of other classes, such as Double or null, pass this check.
            String errorMessage = null;
            if (RuleType.REGEX.equals(rule.getType())) {
                if (rule.getValue() instanceof Integer) {
                    errorMessage = "Rule type REGEX must has String value";
                }
            } else {
                if (rule.getValue() instanceof String) {
                    errorMessage = String.format("Rule type %s must has Integer value", rule.getType());
                }
            }
            // Only the first offending rule is reported.
            if (errorMessage != null) {
                hibernateContext.disableDefaultConstraintViolation();
                hibernateContext.buildConstraintViolationWithTemplate(errorMessage).addConstraintViolation();
                return false;
            }
        }
        return true;
    }

}
