/*
 * Checks a CSV step's properties as a whole. A delimiter of CUSTOM is accepted only when a custom
 * delimiter value is also present, and every other delimiter passes.
 */
package at.lorrorix.flowy.core.validation;

import at.lorrorix.flowy.core.enums.CsvDelimiter;
import at.lorrorix.flowy.core.models.steps.properties.CsvStepProperties;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Objects;

public final class CsvDelimiterValidation
        implements ConstraintValidator<CsvDelimiterConstraint, CsvStepProperties> {

    @Override
    public boolean isValid(final CsvStepProperties properties, final ConstraintValidatorContext context) {
        // A null delimiter also passes, since CUSTOM.equals(null) is false.
        return !CsvDelimiter.CUSTOM.equals(properties.getDelimiter()) || Objects.nonNull(properties.getCustomDelimiter());
    }

}
