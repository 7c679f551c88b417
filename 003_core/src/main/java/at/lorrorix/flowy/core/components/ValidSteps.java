/*
 * Bean Validation constraint whose checking is done by StepsValidator. It can be placed on fields,
 * methods, parameters and other annotations, and it is kept at runtime so the validator can find
 * it.
 */
package at.lorrorix.flowy.core.components;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Validates every step of the list and reports each violation at the step's index.
 */
@Documented
@Constraint(validatedBy = StepsValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidSteps {

    String message() default "Steps are not valid";

    // groups and payload are members that every Jakarta constraint annotation must declare. Both
    // default to empty.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}
