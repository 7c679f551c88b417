/*
 * Bean Validation check that an OffsetDateTime lies more than a configured number of minutes after
 * the current time.
 */
package at.lorrorix.flowy.core.components;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.time.OffsetDateTime;

public class FutureDateValidator implements ConstraintValidator<FutureDate, OffsetDateTime> {

    private int minutes;

    @Override
    public void initialize(final FutureDate constraintAnnotation) {
        minutes = constraintAnnotation.minutes();
    }

    @Override
    public boolean isValid(final OffsetDateTime value, final ConstraintValidatorContext cxt) {
        // Null counts as valid. A value exactly at now plus minutes fails because isAfter is
        // strict, e.g. with 5 minutes a value exactly 5 minutes ahead is rejected.
        if ((value != null) && !value.isAfter(OffsetDateTime.now().plusMinutes(minutes))) {
            cxt.buildConstraintViolationWithTemplate("The date must be at least %s minutes in the future"
                    .formatted(minutes))
                    .addConstraintViolation()
                    .disableDefaultConstraintViolation();
            return false;
        }

        return true;
    }
}
