/*
 * Class-level constraint checked by JdbcStepQueryValidation, which receives the whole annotated
 * object and so sees all its fields at once.
 */
package at.lorrorix.flowy.core.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;


@Documented
@Constraint(validatedBy = JdbcStepQueryValidation.class)
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface JdbcStepQueryConstraint {

    // Default violation text; a use site may override it.
    String message() default "Query does not match the action";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}
