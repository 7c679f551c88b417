/*
 * Enforces PathOrPositiveInt. Text that matches the cache-path pattern passes unparsed; any other
 * text must be a decimal int above zero.
 */
package at.lorrorix.flowy.core.components;

import at.lorrorix.flowy.core.consts.Regex;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class PathOrPositiveIntValidator implements ConstraintValidator<PathOrPositiveInt, String> {

    @Override
    public boolean isValid(final String value, final ConstraintValidatorContext cxt) {
        if (value == null || value.matches(Regex.CACHE_PATH_VALIDATION)) {
            return true;
        }
        try {
            // "1.5" and numbers beyond int range throw and are rejected. "0" and "-3" parse but
            // fail the check, while "+5" passes.
            return Integer.parseInt(value) > 0;
        } catch (final NumberFormatException e) {
            return false;
        }
    }
}
