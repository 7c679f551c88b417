/*
 * Declares a Bean Validation constraint for MCP trigger paths, checked by TriggerMcpUrlValidator
 * on fields, getters, parameters or other annotations and kept at runtime.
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
 * An MCP trigger path: '/mcp' followed by at least one plain part, no variables.
 */
@Documented
@Constraint(validatedBy = TriggerMcpUrlValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface TriggerMcpUrl {

    // Default text reported when the path fails the check; each use can override it.
    String message() default "Trigger mcp url is not valid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}
