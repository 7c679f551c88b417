/*
 * Declares a class-level Bean Validation constraint checked by EncoderStepValidator. Because it
 * targets only types, the validator receives the whole annotated object and can compare several of
 * its properties at once.
 */
package at.lorrorix.flowy.core.components;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;


@Documented
@Constraint(validatedBy = EncoderStepValidator.class)
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EncoderStep {

    String message() default "CHANGE_ENCODING requires source and target encoding for every convert";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}
