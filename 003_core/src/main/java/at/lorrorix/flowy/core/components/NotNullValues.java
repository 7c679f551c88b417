/*
 * Declares a Bean Validation constraint for map-valued fields, getters or parameters, which
 * NotNullValuesValidator enforces. It is kept at runtime so that the validation provider can read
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
 * No value of the annotated map may be null; a null map passes.
 */
@Documented
@Constraint(validatedBy = NotNullValuesValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface NotNullValues {

    // Default text reported when a value is null; it names no key, so a caller needing the key
    // must supply its own message.
    String message() default "Values must not be null";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}
