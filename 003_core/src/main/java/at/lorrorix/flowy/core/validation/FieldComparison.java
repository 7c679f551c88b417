package at.lorrorix.flowy.core.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class-level check that the value of greaterField is at least that of lesserField. Repeatable,
 * collected in FieldComparisons.
 */
@Repeatable(FieldComparisons.class)
@Constraint(validatedBy = FieldComparisonValidator.class)
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldComparison {

    String message() default "Field comparison failed";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    String greaterField();

    String lesserField();

    /**
     * A number that turns the check off when either field holds it, e.g. "0" for unlimited.
     */
    String excludedValue();

}
