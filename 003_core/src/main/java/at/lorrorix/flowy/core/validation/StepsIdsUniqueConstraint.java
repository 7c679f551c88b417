/*
 * Class-level constraint checked by StepsIdsUniqueValidation, which receives the whole annotated
 * object.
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
@Constraint(validatedBy = StepsIdsUniqueValidation.class)
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface StepsIdsUniqueConstraint {

    // Default text; a validator or use site may report a different one.
    String message() default "Step ids must be unique";

    // Required by Bean Validation; empty means the Default group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}
