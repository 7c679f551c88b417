/*
 * Enforces PathOrFloat. Text that matches the cache-path pattern is accepted before any number
 * parsing happens. Any other text must parse as a float within the annotation's inclusive bounds.
 */
package at.lorrorix.flowy.core.components;

import at.lorrorix.flowy.core.consts.Regex;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class PathOrFloatValidator implements ConstraintValidator<PathOrFloat, String> {

    private float leastValue;
    private float greatestValue;

    /**
     * Called once per constraint use, before isValid, so the bounds are fixed for this validator
     * instance.
     */
    @Override
    public void initialize(final PathOrFloat constraintAnnotation) {
        leastValue = constraintAnnotation.leastValue();
        greatestValue = constraintAnnotation.greatestValue();
    }

    @Override
    public boolean isValid(final String value, final ConstraintValidatorContext cxt) {
        if (value == null || value.matches(Regex.CACHE_PATH_VALIDATION)) {
            return true;
        }
        try {
            // parseFloat trims whitespace and accepts forms such as "1e3". "NaN" parses but fails
            // both comparisons, and "Infinity" exceeds the default bound of Float.MAX_VALUE, so
            // both are rejected.
            final float number = Float.parseFloat(value);
            return number >= leastValue && number <= greatestValue;
        } catch (final NumberFormatException e) {
            return false;
        }
    }
}
