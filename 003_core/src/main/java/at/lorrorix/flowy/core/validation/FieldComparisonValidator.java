/*
 * Checks at class level that one bean property is at least another, reading both by name through a
 * Spring bean wrapper with the names and excluded value copied in initialize. Numbers are compared
 * as longs or doubles, with an excluded value that bypasses the test; other Comparable values are
 * compared with compareTo. Every value that doesn't pass, including exceptions thrown along the
 * way, ends in one violation attached to the greater field.
 */
package at.lorrorix.flowy.core.validation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanWrapperImpl;

@Slf4j
public class FieldComparisonValidator
        implements ConstraintValidator<FieldComparison, Object> {

    private String greaterField;
    private String lesserField;
    private String excludedValue;

    @Override
    public void initialize(final FieldComparison constraintAnnotation) {
        greaterField = constraintAnnotation.greaterField();
        lesserField = constraintAnnotation.lesserField();
        excludedValue = constraintAnnotation.excludedValue();
    }

    @Override
    public boolean isValid(final Object value, final ConstraintValidatorContext context) {
        final Object greaterFieldValue = new BeanWrapperImpl(value).getPropertyValue(greaterField);
        final Object lesserFieldValue = new BeanWrapperImpl(value).getPropertyValue(lesserField);
        try {
            // A null on either side counts as valid, so a missing value is left to other
            // constraints.
            if (greaterFieldValue == null || lesserFieldValue == null) {
                return true;
            }
            if (greaterFieldValue instanceof final Number greaterValue && lesserFieldValue instanceof final Number lesserValue) {
                // a field holding the excluded value skips the comparison
                if (isInteger(greaterValue) && isInteger(lesserValue)) {
                    final var greater = greaterValue.longValue();
                    final var lesser = lesserValue.longValue();
                    final var excluded = Long.parseLong(excludedValue);
                    // Equal values pass: greater 5 and lesser 5 is valid, while greater 5 and
                    // lesser 7 with excluded "-1" falls through to the violation.
                    if (excluded == greater || excluded == lesser || greater >= lesser) {
                        return true;
                    }
                } else {
                    final var greater = greaterValue.doubleValue();
                    final var lesser = lesserValue.doubleValue();
                    final var excluded = Double.parseDouble(excludedValue);
                    if (excluded == greater || excluded == lesser || greater >= lesser) {
                        return true;
                    }
                }
            } else if (greaterFieldValue instanceof final Comparable greaterValue && lesserFieldValue instanceof final Comparable lesserValue) {
                if (greaterValue.compareTo(lesserValue) >= 0) {
                    return true;
                }
            }
        } catch (final Exception e) {
            log.debug("The fields being compared are \"%s\" of %s and \"%s\" of type %s".formatted(greaterField,
                    greaterFieldValue.getClass(), lesserField, lesserFieldValue.getClass()));
        }

        // Replaces the annotation's default message with one naming both fields, placed on the
        // greater field's node.
        context.disableDefaultConstraintViolation();
        final String message = "%s must be greater than %s".formatted(greaterField, lesserField);
        context.buildConstraintViolationWithTemplate(message).addPropertyNode(greaterField).addConstraintViolation();

        return false;
    }

    private boolean isInteger(final Number number) {
        return (number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte);
    }

}
