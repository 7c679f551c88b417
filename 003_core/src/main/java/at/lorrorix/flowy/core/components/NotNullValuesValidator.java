/*
 * Enforces NotNullValues by checking every value of the map; keys are never inspected.
 */
package at.lorrorix.flowy.core.components;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Map;
import java.util.Objects;

public class NotNullValuesValidator implements ConstraintValidator<NotNullValues, Map<?, ?>> {

    @Override
    public boolean isValid(final Map<?, ?> map, final ConstraintValidatorContext cxt) {
        // An empty map passes, because allMatch on an empty stream is true.
        return map == null || map.values().stream().allMatch(Objects::nonNull);
    }
}
