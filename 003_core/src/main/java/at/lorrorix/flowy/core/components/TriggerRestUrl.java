/*
 * Declares a Bean Validation constraint for REST trigger paths, enforced by
 * TriggerRestUrlValidator and kept at runtime for the validation provider.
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
 * Same rules as TriggerUrl, for REST trigger paths.
 */
@Documented
@Constraint(validatedBy = TriggerRestUrlValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface TriggerRestUrl {

    // Default text reported when the path fails the check; each use can override it.
    String message() default "Trigger rest url is not valid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}
