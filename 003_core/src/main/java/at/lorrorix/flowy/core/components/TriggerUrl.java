package at.lorrorix.flowy.core.components;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A trigger path: starts with '/', parts of letters, digits, '-' or '_', and single {variable} parts
 * that neither start the path nor follow each other.
 */
@Documented
@Constraint(validatedBy = TriggerUrlValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface TriggerUrl {

    String message() default "Trigger url is not valid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}
