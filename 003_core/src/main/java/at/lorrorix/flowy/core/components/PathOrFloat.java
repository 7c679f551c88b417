package at.lorrorix.flowy.core.components;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The text is either a cache path ("$." then word characters or dots) or a number from leastValue
 * to greatestValue, both inclusive. Null passes.
 */
@Documented
@Constraint(validatedBy = PathOrFloatValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface PathOrFloat {

    String message() default "Must be a valid path or a number between {leastValue} and {greatestValue}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    float leastValue() default -Float.MAX_VALUE;

    float greatestValue() default Float.MAX_VALUE;

}
