/*
 * Constraint checked by RetryCodesValidator on a field, a method return value or a parameter.
 */
package at.lorrorix.flowy.core.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;


/**
 * ANNOTATION_TYPE lets other constraint annotations compose this one.
 */
@Documented
@Constraint(validatedBy = RetryCodesValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RetryCodesConstraint {

    String message() default "Retry codes must be between 400 and 599";

    // Empty groups place the check in the Default group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}
