/*
 * Bean Validation constraint whose check runs in EntityDefaultValueValidator. It can annotate a
 * field or a parameter, and it is kept at runtime so the validator can find it when a request is
 * validated.
 */
package at.lorrorix.flowy.admin.features.entity.components;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checks that each entity field's default value fits the field's data type.
 */
@Documented
@Constraint(validatedBy = EntityDefaultValueValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityDefaultValue {
  // Text reported when the validator rejects a default value.
  String message() default "Bad default value type";

  // groups and payload are members every Bean Validation constraint must declare; both are empty
  // unless a use site sets them.
  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
