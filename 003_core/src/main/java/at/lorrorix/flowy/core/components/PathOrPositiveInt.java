package at.lorrorix.flowy.core.components;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The text is either a cache path ("$." then word characters or dots) or a whole number greater
 * than zero. Null passes.
 */
@Documented
@Constraint(validatedBy = PathOrPositiveIntValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface PathOrPositiveInt {

    String message() default "Must be a valid path or a positive integer";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}
