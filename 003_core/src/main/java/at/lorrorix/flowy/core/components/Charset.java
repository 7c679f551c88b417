/*
 * Declares a Bean Validation constraint that CharsetValidator checks. It can sit on fields,
 * getters, parameters or other annotations, and it is kept at runtime so that the validation
 * provider can find it.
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
 * The value must be the name of a charset this JVM supports; null passes.
 */
@Documented
@Constraint(validatedBy = CharsetValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Charset {

    // Default text reported when the value fails the check; each use can override it.
    String message() default "Charset is not supported";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}
