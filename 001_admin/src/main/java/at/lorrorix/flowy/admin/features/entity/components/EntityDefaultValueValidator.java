/*
 * Bean Validation check for a list of entity field requests. It flags each field whose default
 * value's Java type does not fit the field's declared data type, and it reports all offending
 * field names together in one violation. Fields with no default value always pass.
 */
package at.lorrorix.flowy.admin.features.entity.components;

import at.lorrorix.flowy.admin.features.entity.requests.EntityFieldRequest;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.springframework.lang.NonNull;

class EntityDefaultValueValidator implements ConstraintValidator<EntityDefaultValue, List<EntityFieldRequest>> {
  @Override
  public boolean isValid(final List<EntityFieldRequest> fields, final ConstraintValidatorContext cxt) {
    // A null list counts as valid, so checking that the list is present is left to other
    // constraints.
    if (fields == null) {
      return true;
    }

    List<String> badFields = fields.stream()
      .filter(f -> f.getDefaultValue() != null)
      .filter(f -> switch (f.getDataType()) {
        case VARCHAR -> !(f.getDefaultValue() instanceof String);
        case TIMESTAMP -> !isValidDate(f.getDefaultValue());
        // BIGINT also accepts Integer, so small whole numbers that bind as Integer still pass.
        case BIGINT -> !(f.getDefaultValue() instanceof Long) && !(f.getDefaultValue() instanceof Integer);
        case INTEGER -> !(f.getDefaultValue() instanceof Integer);
        case DOUBLE, FLOAT -> !(f.getDefaultValue() instanceof Double) && !(f.getDefaultValue() instanceof Float);
        case JSON -> !(f.getDefaultValue() instanceof Map);
        case BOOLEAN -> !(f.getDefaultValue() instanceof Boolean);
      })
      .map(EntityFieldRequest::getName)
      .toList();

    if (!badFields.isEmpty()) {
      // The custom message replaces the default template, for example "Fields [price, code] have
      // bad default value type".
      cxt.buildConstraintViolationWithTemplate("Fields %s have bad default value type".formatted(badFields))
        .addConstraintViolation()
        .disableDefaultConstraintViolation();

      return false;
    }

    return true;
  }

  /**
   * Timestamps must arrive as strings that Timestamp.valueOf can parse in the form yyyy-[m]m-[d]d
   * hh:mm:ss[.f...]. Any parse exception yields false.
   */
  private boolean isValidDate(@NonNull final Object defaultValue) {
    if (defaultValue instanceof String value) {
      try {
        Timestamp.valueOf(value);
        return true;
      } catch (Exception e) {
        return false;
      }
    }

    return false;
  }
}
